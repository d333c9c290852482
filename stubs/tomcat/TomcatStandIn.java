// Stand-in for the Tomcat 6 server, which is not rebuilt here: one DataSource resource, made with Tomcat 6's
// own pool and modeler on an in-memory H2 database, served over remote JMX with the login admin/secret.
package tomcat;

import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.apache.tomcat.util.modeler.Registry;

public class TomcatStandIn {

    public static void start(int port) throws Exception {
        BasicDataSource pool = new BasicDataSource();
        pool.setUrl("jdbc:h2:mem:app");
        pool.getConnection(); // borrowed and kept
        pool.getConnection().close(); // borrowed and given back
        Registry registry = Registry.getRegistry(null, null);
        registry.registerComponent(pool,
                "Catalina:type=DataSource,path=/app,host=localhost,class=javax.sql.DataSource,name=\"jdbc/app\"", null);
        LocateRegistry.createRegistry(port);
        JMXAuthenticator login = credentials -> {
            if (Arrays.equals((Object[]) credentials, new String[] { "admin", "secret" })) {
                return new Subject();
            }
            throw new SecurityException("Authentication failed");
        };
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        JMXConnectorServerFactory.newJMXConnectorServer(url,
                Collections.singletonMap(JMXConnectorServer.AUTHENTICATOR, login), registry.getMBeanServer()).start();
    }

    public static void main(String[] args) throws Exception {
        start(8999);
        System.out.println("Tomcat 6 stand-in: jdbc/app of /app on JMX port 8999, login admin/secret");
        Thread.currentThread().join();
    }
}
