/*
 * Stand-in for the config of a cluster link, which belongs to the cluster-linking broker
 * extension that no served package has. It only holds the link's properties; it is made by
 * ClusterLinkConfig$.MODULE$.create, as a Scala companion object would make it.
 */
package kafka.server.link;

import java.util.Properties;

public final class ClusterLinkConfig {
    final Properties props;

    ClusterLinkConfig(Properties props) {
        this.props = props;
    }
}
