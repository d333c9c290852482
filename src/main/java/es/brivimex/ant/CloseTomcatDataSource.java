/*
 * Ant task that connects over JMX to a Tomcat server and closes one DataSource pool. It looks up
 * the pool's MBean by context path and name, prints maxActive, numActive and numIdle, invokes
 * close, and prints the same three values again. Ant fills the fields through the setters before
 * calling execute, which uses them once and always closes the connector it opened.
 */
package es.brivimex.ant;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CloseTomcatDataSource extends Task {

    /**
     * Defaults used in the service URL unless the host or port attribute is set.
     */
    private String host = "localhost";
    private int port = 8999;

    private String connectionName;
    private String contextPath;
    private String userName;
    private String password;

    public void execute() throws BuildException {

        JMXConnector jmxc = null;
        try {
            String uri = "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
            JMXServiceURL url = new JMXServiceURL(uri);

            Map map = new HashMap();

            map.put(JMXConnector.CREDENTIALS, new String[] { userName, password });

            // Null userName or password is put into the environment as is.
            jmxc = JMXConnectorFactory.connect(url, map);

            MBeanServerConnection conn = jmxc.getMBeanServerConnection();
            // The host key here stays localhost whatever the host field holds; contextPath goes in
            // unquoted and connectionName quoted, e.g. "/app" and "jdbc/db" give
            // path=/app,...,name="jdbc/db".
            ObjectName connections = new ObjectName("Catalina:type=DataSource,path=" + contextPath + ",host=localhost,class=javax.sql.DataSource,name=\""
                    + connectionName + "\"");

            // Each attribute is cast to Integer and unboxed, so a missing or non-Integer value
            // throws and reaches the catch below.
            int maxActive = (Integer) conn.getAttribute(connections, "maxActive");
            int numActive = (Integer) conn.getAttribute(connections, "numActive");
            int numIdle = (Integer) conn.getAttribute(connections, "numIdle");

            System.out.println("Antes de cerrar en " + contextPath + " las conexiones  " + connectionName);
            System.out.println("maxActive:" + maxActive);
            System.out.println("numActive:" + numActive);
            System.out.println("numIdle:" + numIdle);

            // close takes no arguments, so both the parameter and signature arrays are null.
            conn.invoke(connections, "close", null, null);

            maxActive = (Integer) conn.getAttribute(connections, "maxActive");
            numActive = (Integer) conn.getAttribute(connections, "numActive");
            numIdle = (Integer) conn.getAttribute(connections, "numIdle");

            System.out.println("Después de cerrar las conexiones");
            System.out.println("maxActive:" + maxActive);
            System.out.println("numActive:" + numActive);
            System.out.println("numIdle:" + numIdle);
        } catch (Exception ex) {
            // Checked JMX and I/O errors are rethrown unchecked as RuntimeException, not as
            // BuildException.
            throw new RuntimeException(ex);
        } finally {
            // jmxc stays null when building the URL or connecting failed.
            if (jmxc != null) {
                try {
                    jmxc.close();
                } catch (IOException ex) {
                    // The pool's outcome is already decided; a failed close of the connector is ignored.
                }
            }
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
