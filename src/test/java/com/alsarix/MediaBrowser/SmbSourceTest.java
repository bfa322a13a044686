package com.alsarix.MediaBrowser;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/** The SMB source against samba's smbd, with its own configuration and user database */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class SmbSourceTest extends ShareSourceJobs {
    @Override
    protected ProcessBuilder server(File folder, String user, String password) throws Exception {
        File dir = temp.newFolder("samba");
        File conf = new File(dir, "smb.conf");
        // Printing is turned off and every directory points into the temporary folder.
        Files.writeString(conf.toPath(), "[global]\nsmb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n"
                + "pid directory = " + dir + "\nlock directory = " + dir + "\nstate directory = " + dir + "\ncache directory = " + dir
                + "\nprivate dir = " + dir + "\nncalrpc dir = " + dir + "/ncalrpc\npassdb backend = tdbsam:" + dir + "/passdb.tdb\n"
                + "log file = " + dir + "/log\nload printers = no\nprintcap name = /dev/null\ndisable spoolss = yes\n"
                + "[share]\npath = " + folder + "\nread only = yes\n");
        // the server's users are the machine's: the one running the test, with its own password
        Process add = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", user).redirectErrorStream(true).start();
        try (OutputStream in = add.getOutputStream()) {
            // With -s, smbpasswd reads the new password twice from standard input, hence two
            // lines; closing the stream ends its input.
            in.write((password + "\n" + password + "\n").getBytes());
        }
        String output = new String(add.getInputStream().readAllBytes());
        // A non-zero exit fails the setup with smbpasswd's own output.
        if (add.waitFor() != 0)
            throw new AssertionError("smbpasswd failed: " + output);
        // --foreground keeps smbd the child process that stopServer destroys, and --debug-stdout
        // sends its log into the server log.
        return new ProcessBuilder("/usr/sbin/smbd", "--foreground", "--debug-stdout", "-s", conf.getPath());
    }

    @Override
    protected String user() {
        return System.getProperty("user.name");
    }

    @Override
    protected String row() {
        return "Windows shares (SMB)";
    }

    @Override
    protected String address() {
        // Host, port and share name, with no scheme or credentials, as typed in the setup.
        return "127.0.0.1:" + port + "/share";
    }

    @Override
    protected String rootTitle() {
        return "share";
    }

    @Override
    protected String root() {
        // Carries the password secret, which the base class strips to check the addresses shown.
        return "smb://" + user() + ":secret@127.0.0.1:" + port + "/share/";
    }
}
