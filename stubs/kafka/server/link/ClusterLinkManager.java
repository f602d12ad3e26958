/*
 * Stand-in for a ZooKeeper-mode broker's cluster link manager, which belongs to the
 * cluster-linking broker extension that no served package has (Apache's KafkaServer has no
 * clusterLinkManager()). It only stores a new link's configs where a ZooKeeper-mode cluster keeps
 * them: as entity configs of type cluster-links named by the link id, in
 * /config/cluster-links/<link id>.
 */
package kafka.server.link;

import java.security.GeneralSecurityException;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import kafka.zk.ClusterLinkData;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.security.PasswordEncoder;

public final class ClusterLinkManager {
    private final KafkaServer broker;

    public ClusterLinkManager(KafkaServer broker) {
        this.broker = broker;
    }

    /**
     * An encoder that uses the broker's password.encoder.secret, when it has one.
     */
    public ConfigEncoder configEncoder() {
        KafkaConfig config = broker.config();
        if (config.passwordEncoderSecret().isEmpty()) {
            return new ConfigEncoder(PasswordEncoder.NOOP);
        }
        return new ConfigEncoder(PasswordEncoder.encrypting(config.passwordEncoderSecret().get(),
            config.passwordEncoderKeyFactoryAlgorithm(), config.passwordEncoderCipherAlgorithm(),
            config.passwordEncoderKeyLength(), config.passwordEncoderIterations()));
    }

    public void createClusterLink(ClusterLinkData linkData, ClusterLinkConfig linkConfig,
                                  Properties encodedConfigs) {
        broker.zkClient().setOrCreateEntityConfigs("cluster-links", linkData.linkId().toString(),
            encodedConfigs);
    }

    /**
     * Encodes the value of every link config but bootstrap.servers, as it is to be stored.
     */
    public static final class ConfigEncoder {
        private final PasswordEncoder passwordEncoder;

        ConfigEncoder(PasswordEncoder passwordEncoder) {
            this.passwordEncoder = passwordEncoder;
        }

        public Properties encode(Properties props) throws GeneralSecurityException {
            Properties encoded = new Properties();
            for (String name : props.stringPropertyNames()) {
                String value = props.getProperty(name);
                encoded.setProperty(name, name.equals(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG) ?
                    value : passwordEncoder.encode(new Password(value)));
            }
            return encoded;
        }
    }
}
