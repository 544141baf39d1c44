/*
 * Starts both stand-in servers (stubs/forumserver and stubs/dataserver) on one loopback port, since
 * the app's one setting soaphandmade.server points every request URL at one place; their paths
 * differ, so one HTTP server carries both.
 * Run: java -cp target/classes standins.StandIns [port, 8090 if not given] [moderator public id]
 */
package standins;

import dataserver.DataServer;
import forumserver.ForumServer;

public class StandIns {
    public static void main(String[] args) throws Exception {
        ForumServer forum = new ForumServer();
        if (args.length > 1) forum.addModerator(args[1]);
        forum.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        DataServer data = new DataServer();
        data.mount(forum.http);
        System.out.println("Forum and data stand-ins at " + forum.url() + ". Start the app with:");
        System.out.println("  -Dsoaphandmade.server=" + forum.url() + " '-Dsoaphandmade.server.key=" + data.publicKey() + "'");
    }
}
