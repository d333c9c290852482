/*
 * Tests the CloseTomcatDataSource Ant task against a JMX server that is started once, on port
 * 18999, with the login admin/secret. That server exposes the pool jdbc/app of context /app,
 * holding one connection in use and one idle. One test captures standard output to check the
 * counts printed before and after closing. The other checks that a refused login or an unknown
 * pool name reaches the caller as a RuntimeException wrapping the original cause.
 */
package es.brivimex.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.management.InstanceNotFoundException;

import org.apache.tools.ant.Project;
import org.junit.BeforeClass;
import org.junit.Test;

import tomcat.TomcatStandIn;

public class CloseTomcatDataSourceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TomcatStandIn.start(18999);
    }

    private static CloseTomcatDataSource task(String connectionName, String password) {
        CloseTomcatDataSource task = new CloseTomcatDataSource();
        task.setProject(new Project());
        task.setPort(18999);
        task.setContextPath("/app");
        task.setConnectionName(connectionName);
        task.setUserName("admin");
        task.setPassword(password);
        return task;
    }

    @Test
    public void closesThePoolAndPrintsTheCountsBeforeAndAfter() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            task("jdbc/app", "secret").execute();
        } finally {
            // Restored in finally so a failing execute never leaves System.out redirected for
            // later tests.
            System.setOut(console);
        }
        // The server starts with one connection kept and one returned, giving 1 active and 1 idle,
        // and closing drops both to 0. The trailing empty string accounts for the final line
        // separator.
        assertEquals(String.join(System.lineSeparator(), "Antes de cerrar en /app las conexiones  jdbc/app",
                "maxActive:8", "numActive:1", "numIdle:1", "Después de cerrar las conexiones",
                "maxActive:8", "numActive:0", "numIdle:0", ""), out.toString("UTF-8"));
    }

    @Test
    public void turnsAWrongLoginOrAnUnknownPoolIntoARuntimeException() {
        // A wrong password makes the server's authenticator throw SecurityException, and jdbc/none
        // matches no registered pool name.
        assertEquals(SecurityException.class,
                assertThrows(RuntimeException.class, () -> task("jdbc/app", "wrong").execute()).getCause().getClass());
        assertEquals(InstanceNotFoundException.class,
                assertThrows(RuntimeException.class, () -> task("jdbc/none", "secret").execute()).getCause().getClass());
    }
}
