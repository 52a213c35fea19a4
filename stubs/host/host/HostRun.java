// Stand-in for the uni-app host: the start command's entry, `mvn -q test -Dtest=HostRun -Dcalls=FILE`.
package host;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        try {
            host.run(Path.of(System.getProperty("calls", "stubs/example.calls")));
        } finally {
            host.close();
        }
    }
}
