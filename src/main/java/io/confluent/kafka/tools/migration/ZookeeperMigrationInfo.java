/*
 * Gathers what the preflight check needs from ZooKeeper into one record. read fills it from one
 * KafkaZkClient through separate reads, and StatusCommand also calls readController,
 * readMigrationState and kraftControllerEpoch on their own. Every single-znode read goes through
 * readZNode, which turns a missing znode into an empty Optional. ACL principals are taken from the
 * stored JSON as plain strings.
 */
package io.confluent.kafka.tools.migration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiFunction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kafka.cluster.Broker;
import kafka.zk.ConfigEntityTypeZNode;
import kafka.zk.ControllerZNode;
import kafka.zk.KafkaZkClient;
import kafka.zk.MigrationZNode;
import kafka.zk.ZKControllerRegistration;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.metadata.migration.ZkMigrationLeadershipState;
import org.apache.zookeeper.data.Stat;

import scala.Option;
import scala.Tuple2;
import scala.jdk.javaapi.CollectionConverters;
import scala.jdk.javaapi.OptionConverters;

/**
 * What the preflight check reads from ZooKeeper.
 *
 * @param clusterId                      /cluster/id
 * @param brokers                        the broker registrations under /brokers/ids, by id
 * @param migrationState                 /migration
 * @param controller                     /controller
 * @param hasSensitiveClusterLinkConfigs whether a cluster link holds a config other than
 *                                       bootstrap.servers
 * @param literalAclPrincipals           the principals of the ACLs under /kafka-acl
 * @param prefixedAclPrincipals          the principals of the ACLs under
 *                                       /kafka-acl-extended/prefixed
 */
public record ZookeeperMigrationInfo(
    Optional<String> clusterId,
    TreeMap<Integer, Broker> brokers,
    Optional<ZkMigrationLeadershipState> migrationState,
    Optional<ZKControllerRegistration> controller,
    boolean hasSensitiveClusterLinkConfigs,
    List<String> literalAclPrincipals,
    List<String> prefixedAclPrincipals
) {
    /**
     * The same name feeds both ConfigEntityTypeZNode.path and getEntityConfigs, so listing the
     * links and reading their configs address the same znodes.
     */
    static final String CLUSTER_LINKS_ENTITY_TYPE = "cluster-links";
    private static final ObjectMapper JSON = new ObjectMapper();

    static ZookeeperMigrationInfo read(KafkaZkClient zkClient) throws IOException {
        // Keyed by broker id, so brokers are iterated and their ids printed in ascending order.
        TreeMap<Integer, Broker> brokers = new TreeMap<>();
        for (Broker broker : CollectionConverters.asJava(zkClient.getAllBrokersInCluster())) {
            brokers.put(broker.id(), broker);
        }
        return new ZookeeperMigrationInfo(
            OptionConverters.toJava(zkClient.getClusterId()),
            brokers,
            readMigrationState(zkClient),
            readController(zkClient),
            hasSensitiveClusterLinkConfigs(zkClient),
            readAclPrincipals(zkClient, "/kafka-acl"),
            readAclPrincipals(zkClient, "/kafka-acl-extended/prefixed"));
    }

    static Optional<ZKControllerRegistration> readController(KafkaZkClient zkClient) {
        // Empty when /controller is absent; otherwise it is decoded with the znode version from
        // its Stat.
        return readZNode(zkClient, ControllerZNode.path(),
            (data, stat) -> ControllerZNode.decodeController(data, stat.getVersion()));
    }

    static Optional<ZkMigrationLeadershipState> readMigrationState(KafkaZkClient zkClient) {
        // Decoding takes both the znode version and its modification time from the Stat.
        return readZNode(zkClient, MigrationZNode.path(),
            (data, stat) -> MigrationZNode.decode(data, stat.getVersion(), stat.getMtime()));
    }

    /**
     * The KRaft controller epoch in /controller, or -1 when a ZooKeeper controller wrote none.
     */
    static int kraftControllerEpoch(ZKControllerRegistration controller) {
        // kraftEpoch is a Scala Option of Int, which Java sees as an Option of Object, hence the
        // cast; no epoch gives -1, epoch 5 gives 5.
        return controller.kraftEpoch().isDefined() ? (Integer) controller.kraftEpoch().get() : -1;
    }

    private static <T> Optional<T> readZNode(KafkaZkClient zkClient, String path,
                                             BiFunction<byte[], Stat, T> decode) {
        Tuple2<Option<byte[]>, Stat> dataAndStat = zkClient.getDataAndStat(path);
        // A missing znode gives None, so decode is never called on absent data.
        return OptionConverters.toJava(dataAndStat._1()).map(data -> decode.apply(data, dataAndStat._2()));
    }

    private static boolean hasSensitiveClusterLinkConfigs(KafkaZkClient zkClient) {
        String linksPath = ConfigEntityTypeZNode.path(CLUSTER_LINKS_ENTITY_TYPE);
        // Returns true at the first config name other than bootstrap.servers in any link; no
        // links, or links holding only bootstrap.servers, give false.
        for (String linkId : CollectionConverters.asJava(zkClient.getChildren(linksPath))) {
            for (String name : zkClient.getEntityConfigs(CLUSTER_LINKS_ENTITY_TYPE, linkId).stringPropertyNames()) {
                if (!name.equals(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Read the principals of the ACLs under aclPath/resourceType/resourceName from their JSON as
     * stored, so that a principal which Kafka cannot parse still reaches the preflight check.
     */
    private static List<String> readAclPrincipals(KafkaZkClient zkClient, String aclPath) throws IOException {
        List<String> principals = new ArrayList<>();
        // Walks aclPath, then one child per resource type, then one per resource name, whose data
        // is the JSON holding that resource's ACLs.
        for (String resourceType : CollectionConverters.asJava(zkClient.getChildren(aclPath))) {
            String resourceTypePath = aclPath + "/" + resourceType;
            for (String resourceName : CollectionConverters.asJava(zkClient.getChildren(resourceTypePath))) {
                Option<byte[]> data = zkClient.getDataAndStat(resourceTypePath + "/" + resourceName)._1();
                // A resource znode that has no data is skipped.
                if (data.isDefined()) {
                    // {"acls":[{"principal":"User:alice"},{"principal":"alice"}]} adds User:alice
                    // and alice. path never returns null, so a missing acls array adds nothing and
                    // a missing principal adds an empty string. Malformed JSON throws IOException.
                    for (JsonNode acl : JSON.readTree(data.get()).path("acls")) {
                        principals.add(acl.path("principal").asText());
                    }
                }
            }
        }
        return principals;
    }
}
