// Local Parse server for the app: parse-server on PostgreSQL (cluster made by start.sh),
// files kept on the local file system under server/files/. Start with ./start.sh.
const { ParseServer, FileSystemAdapter } = require('parse-server');

process.chdir(__dirname); // the files adapter writes to ./files relative to the working dir

ParseServer.startApp({
  appId: 'decomotion',
  clientKey: 'decomotion-client-key',
  masterKey: 'decomotion-master-key',
  databaseURI: process.env.PARSE_DATABASE_URI ||
    'postgres://decomotion:decomotion@localhost:54329/decomotion',
  port: 1337,
  host: '127.0.0.1',
  mountPath: '/parse',
  serverURL: 'http://localhost:1337/parse',
  publicServerURL: 'http://localhost:1337/parse',
  filesAdapter: new FileSystemAdapter({ filesSubDirectory: 'decomotion' }),
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
}).catch(e => {
  console.error(e);
  process.exit(1);
});
