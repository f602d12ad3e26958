/*
 * Stand-in for the Scala companion object of ClusterLinkConfig, which belongs to the
 * cluster-linking broker extension that no served package has.
 */
package kafka.server.link;

import java.util.Properties;

import scala.Option;

public final class ClusterLinkConfig$ {
    public static final ClusterLinkConfig$ MODULE$ = new ClusterLinkConfig$();

    private ClusterLinkConfig$() {
    }

    /**
     * Make the config of a link from its properties. The stand-in ignores the other two arguments.
     */
    public ClusterLinkConfig create(Properties props, Option<?> option, boolean flag) {
        return new ClusterLinkConfig(props);
    }
}
