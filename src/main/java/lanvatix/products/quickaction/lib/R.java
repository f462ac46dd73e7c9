package lanvatix.products.quickaction.lib;

public final class R {
	public static final class anim {
		public static final int disappear = 0x7f040005;
		public static final int grow_from_bottom = 0x7f040006;
		public static final int grow_from_bottomleft_to_topright = 0x7f040007;
		public static final int grow_from_bottomright_to_topleft = 0x7f040008;
		public static final int grow_from_top = 0x7f040009;
		public static final int grow_from_topleft_to_bottomright = 0x7f04000a;
		public static final int grow_from_topright_to_bottomleft = 0x7f04000b;
		public static final int pump_bottom = 0x7f040011;
		public static final int pump_top = 0x7f040012;
		public static final int rail = 0x7f040013;
		public static final int shrink_from_bottom = 0x7f040014;
		public static final int shrink_from_bottomleft_to_topright = 0x7f040015;
		public static final int shrink_from_bottomright_to_topleft = 0x7f040016;
		public static final int shrink_from_top = 0x7f040017;
		public static final int shrink_from_topleft_to_bottomright = 0x7f040018;
		public static final int shrink_from_topright_to_bottomleft = 0x7f040019;
	}

	public static final class drawable {
		public static final int action_item_btn = 0x7f020070;
		public static final int action_item_selected = 0x7f020071;
		public static final int arrow_down = 0x7f02008a;
		public static final int arrow_up = 0x7f02008b;
		public static final int popup = 0x7f0201cc;
		public static final int quickcontact_arrow_down = 0x7f0201cd;
		public static final int quickcontact_arrow_up = 0x7f0201ce;
		public static final int quickcontact_bottom_frame = 0x7f0201cf;
		public static final int quickcontact_disambig_bottom_bg = 0x7f0201d0;
		public static final int quickcontact_disambig_divider = 0x7f0201d1;
		public static final int quickcontact_drop_shadow = 0x7f0201d2;
		public static final int quickcontact_photo_frame = 0x7f0201d3;
		public static final int quickcontact_slider_background = 0x7f0201d4;
		public static final int quickcontact_slider_btn = 0x7f0201d5;
		public static final int quickcontact_slider_btn_normal = 0x7f0201d6;
		public static final int quickcontact_slider_btn_on = 0x7f0201d7;
		public static final int quickcontact_slider_btn_pressed = 0x7f0201d8;
		public static final int quickcontact_slider_btn_selected = 0x7f0201d9;
		public static final int quickcontact_slider_grip_left = 0x7f0201da;
		public static final int quickcontact_slider_grip_right = 0x7f0201db;
		public static final int quickcontact_top_frame = 0x7f0201dc;
		public static final int sym_action_add = 0x7f020264;
		public static final int sym_action_map = 0x7f020265;
	}

	public static final class layout {
		public static final int action_item_btn = 0x7f030015;
		public static final int action_item_list = 0x7f030016;
		public static final int popup = 0x7f03003f;
		public static final int quickaction = 0x7f030040;
	}

	public static final class string {
		public static final int app_name = 0x7f060001;
		public static final int hello = 0x7f060000;
	}

	public static final class style {
		public static final int Animations = 0x7f070000;
		public static final int Animations_PopDownMenu = 0x7f070001;
		public static final int Animations_PopDownMenu_Center = 0x7f070002;
		public static final int Animations_PopDownMenu_Left = 0x7f070003;
		public static final int Animations_PopDownMenu_Reflect = 0x7f070005;
		public static final int Animations_PopDownMenu_Right = 0x7f070004;
		public static final int Animations_PopUpMenu = 0x7f070006;
		public static final int Animations_PopUpMenu_Center = 0x7f070007;
		public static final int Animations_PopUpMenu_Left = 0x7f070008;
		public static final int Animations_PopUpMenu_Reflect = 0x7f07000a;
		public static final int Animations_PopUpMenu_Right = 0x7f070009;
	}

	public static final class id {
		public static final int arrow_down = 0x7f0800c8;
		public static final int arrow_up = 0x7f0800c7;
		public static final int footer = 0x7f0800cb;
		public static final int header2 = 0x7f0800c9;
		public static final int icon = 0x7f080039;
		public static final int scroll = 0x7f0800ca;
		public static final int scroller = 0x7f0800c5;
		public static final int title = 0x7f08003a;
		public static final int tracks = 0x7f0800c6;

	}
}
