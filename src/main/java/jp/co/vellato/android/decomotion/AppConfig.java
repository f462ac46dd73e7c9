package jp.co.vellato.android.decomotion;

/**
 * アプリ全体の設定値とスタンプの定義
 */
public class AppConfig {
	/** true の間はデバッグ表示を行う */
	public static final boolean DEBUG = false;

	/**
	 * スタンプのコマ画像 [カテゴリ][スタンプ][コマ]。カテゴリ数は R.array.stamp のタイトル数と同じ。
	 * 各スタンプの [0] は一覧 (FragmentStamp) に出る画像で、空白コマの大きさもこれで決まる。
	 */
	public static final int[][][] DRAWABLE_RIDS = {
		{
			{ R.drawable.stamp_0_0_0, R.drawable.stamp_0_0_1 },
			{ R.drawable.stamp_0_1_0, R.drawable.stamp_0_1_1 },
			{ R.drawable.stamp_0_2_0, R.drawable.stamp_0_2_1, R.drawable.stamp_0_2_2 },
		},
		{
			{ R.drawable.stamp_1_0_0, R.drawable.stamp_1_0_1 },
			{ R.drawable.stamp_1_1_0, R.drawable.stamp_1_1_1, R.drawable.stamp_1_1_2 },
			{ R.drawable.stamp_1_2_0, R.drawable.stamp_1_2_1 },
		},
		{
			{ R.drawable.stamp_2_0_0, R.drawable.stamp_2_0_1 },
			{ R.drawable.stamp_2_1_0, R.drawable.stamp_2_1_1, R.drawable.stamp_2_1_2 },
			{ R.drawable.stamp_2_2_0, R.drawable.stamp_2_2_1 },
		},
	};

	/**
	 * 動画 15 コマのそれぞれに出す DRAWABLE_RIDS のコマ番号 [カテゴリ][スタンプ][15]。-1 は空白コマ。
	 */
	public static final int[][][] DRAWABLE_INDEXS = {
		{
			{ 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1 },
			{ 0, 0, 0, 0, 0, -1, -1, -1, 1, 1, 1, 1, 1, -1, -1 },
			{ 0, 0, 1, 1, 2, 2, 2, 1, 1, 0, 0, 1, 1, 2, 2 },
		},
		{
			{ 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1 },
			{ 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2 },
			{ 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0 },
		},
		{
			{ -1, -1, -1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1 },
			{ 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0 },
			{ 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0 },
		},
	};
}
