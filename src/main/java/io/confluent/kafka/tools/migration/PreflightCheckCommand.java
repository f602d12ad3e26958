/*
 * Runs the preflight checks in a fixed order and stops at the first failure, which throws
 * MigrationCheckException. The controller config is checked on its own first, needing no network.
 * Then ZookeeperMigrationInfo.read takes one snapshot of the znodes, and the password, ACL and
 * znode checks all read that snapshot. Last, every registered broker is sent an ApiVersionsRequest
 * built from the controller's inter-broker settings, and the success line prints only when every
 * step has returned.
 */
package io.confluent.kafka.tools.migration;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.OptionalInt;
import java.util.Properties;

import kafka.cluster.Broker;
import kafka.server.KafkaConfig;
import kafka.zk.KafkaZkClient;
import kafka.zk.ZKControllerRegistration;

import org.apache.kafka.clients.ApiVersions;
import org.apache.kafka.clients.ClientResponse;
import org.apache.kafka.clients.ManualMetadataUpdater;
import org.apache.kafka.clients.MetadataRecoveryStrategy;
import org.apache.kafka.clients.NetworkClient;
import org.apache.kafka.clients.NetworkClientUtils;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.ChannelBuilder;
import org.apache.kafka.common.network.ChannelBuilders;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.Selectable;
import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.requests.ApiVersionsRequest;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.SecurityUtils;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.migration.ZkMigrationLeadershipState;

/**
 * The preflight-check command: whether the cluster may start its migration to KRaft.
 */
public final class PreflightCheckCommand {
    private static final String INVALID_ZK_STATE = "Invalid preflight Zookeeper state: ";

    static void run(PrintStream out, String controllerConfigPath, OptionalInt expectedNumBrokers)
            throws Exception {
        out.println(MigrationCheckTool.BANNER);
        out.println("Running preflight migration check.");
        out.println("controllerConfigPath = " + controllerConfigPath);
        expectedNumBrokers.ifPresent(n -> out.println("expectedNumBrokers = " + n));
        out.println(MigrationCheckTool.BANNER);
        Properties controllerProps = MigrationCheckTool.loadControllerConfig(out, controllerConfigPath);
        // This fails before any ZooKeeper connection is made, so a wrong flag is reported without
        // network calls.
        if (!MigrationCheckTool.migrationEnabled(controllerProps)) {
            throw new MigrationCheckException("Invalid controller configuration: " +
                "zookeeper.metadata.migration.enable must be set to true.");
        }
        // This typed config supplies the ZooKeeper client settings, the password encoder secret,
        // the inter-broker listener and the timeouts used below.
        KafkaConfig config = new KafkaConfig(controllerProps, false);
        out.println("Loading zookeeper znodes...");
        // The client is closed when the block ends, also when a check throws; the broker
        // connection tests run inside the block without using it.
        try (KafkaZkClient zkClient = MigrationCheckTool.createZkClient(config)) {
            ZookeeperMigrationInfo zkInfo = ZookeeperMigrationInfo.read(zkClient);
            out.println("Checking controller config after loading information from zookeeper...");
            // This check must follow the ZooKeeper read: a secret is needed only when some cluster
            // link holds a config other than bootstrap.servers.
            if (zkInfo.hasSensitiveClusterLinkConfigs() && config.passwordEncoderSecret().isEmpty()) {
                throw new MigrationCheckException("Invalid controller configuration: zookeeper " +
                    "metadata migration requires password.encoder.secret to be set in the controller " +
                    "config because of sensitive cluster link configurations.");
            }
            out.println("Checking ACL principals...");
            checkAclPrincipals(zkInfo.literalAclPrincipals());
            checkAclPrincipals(zkInfo.prefixedAclPrincipals());
            out.println("Checking zookeeper znodes...");
            // An empty OptionalInt turns off only the broker-count comparison.
            checkZkInfo(zkInfo, expectedNumBrokers);
            out.println("Testing outbound connections to brokers...");
            ListenerName listenerName = config.interBrokerListenerName();
            // Brokers are tried in ascending id order from the TreeMap, each on its endpoint for
            // the controller's inter-broker listener, and the first failure ends the run.
            for (Broker broker : zkInfo.brokers().values()) {
                out.println("Testing outbound connection to " + broker.brokerEndPoint(listenerName));
                // This step tests reachability: it fails on a connection timeout, an I/O error or
                // a response error code, and the returned status is not used.
                BrokerMigrationStatus.fromApiVersionsResponseData(
                    requestApiVersions(config, broker.node(listenerName)));
            }
        }
        out.println("All preflight checks passed.");
    }

    /**
     * The KRaft controller requires every ACL principal to be of the form principalType:name.
     */
    static void checkAclPrincipals(List<String> principals) throws MigrationCheckException {
        // Stops at the first bad principal: User:alice parses, while alice, which has no colon, or
        // an empty string from an ACL with no principal field, throws IllegalArgumentException. An
        // empty list passes.
        for (String principal : principals) {
            try {
                SecurityUtils.parseKafkaPrincipal(principal);
            } catch (IllegalArgumentException e) {
                throw new MigrationCheckException("Invalid ACL principal in ZooKeeper: '" + principal +
                    "' is not of the form principalType:name.");
            }
        }
    }

    public static boolean isInitialMigrationState(ZkMigrationLeadershipState state) {
        // True only when controller id, controller epoch, metadata offset and metadata epoch are
        // all -1. A single other value, such as kraftControllerId 3000, makes the state
        // non-initial. StatusCommand uses the same test.
        return state.kraftControllerId() == -1 &&
            state.kraftControllerEpoch() == -1 &&
            state.kraftMetadataOffset() == -1 &&
            state.kraftMetadataEpoch() == -1;
    }

    public static void checkZkInfo(ZookeeperMigrationInfo zkInfo, OptionalInt expectedNumBrokers)
            throws MigrationCheckException {
        // The checks run in this order and the first failure throws, so one run reports one
        // problem; controller().get() below is reached only after its presence is checked.
        if (zkInfo.clusterId().isEmpty()) {
            throw new MigrationCheckException(INVALID_ZK_STATE + "/cluster/id not found in ZooKeeper. " +
                "The ZooKeeper ensemble may be empty or uninitialized, or the controller config may " +
                "point at the wrong ZooKeeper. Verify zookeeper.connect in the controller config " +
                "points at the cluster's ZooKeeper and that the brokers have run against it at least once.");
        }
        if (zkInfo.controller().isEmpty()) {
            throw new MigrationCheckException(INVALID_ZK_STATE + "/controller not found in ZooKeeper, " +
                "so no broker is currently registered as the active controller. Ensure the " +
                "ZooKeeper-based brokers are running and healthy (a controller has been elected) " +
                "before running the migration preflight check.");
        }
        ZKControllerRegistration controller = zkInfo.controller().get();
        int kraftControllerEpoch = ZookeeperMigrationInfo.kraftControllerEpoch(controller);
        // The epoch is -1 when the registration has none, and an epoch of 0 also passes, since
        // only a value above 0 fails.
        if (kraftControllerEpoch > 0) {
            throw new MigrationCheckException(INVALID_ZK_STATE + "/controller znode contains valid " +
                "kraftControllerEpoch " + kraftControllerEpoch + ". Has migration started?");
        }
        // A missing /migration znode passes, as does one still in its initial state.
        if (zkInfo.migrationState().isPresent() && !isInitialMigrationState(zkInfo.migrationState().get())) {
            throw new MigrationCheckException(INVALID_ZK_STATE + "/migration znode is already present " +
                "with non-initial state. Has migration started? If you reverted the migration, please " +
                "delete the /migration znode before retrying.");
        }
        // This runs even without --expected-num-brokers, so at least one broker must be
        // registered.
        if (zkInfo.brokers().isEmpty()) {
            throw new MigrationCheckException(INVALID_ZK_STATE + "no broker registrations found under " +
                "/brokers/ids. Migrating now would copy empty metadata to KRaft and drop existing " +
                "topics. Ensure all brokers are running and registered in ZooKeeper before migrating.");
        }
        // With --expected-num-brokers 3 and brokers 1 and 2 registered, the message reads expected
        // 3 broker registrations, but saw 2. Found broker ids: [1, 2].
        if (expectedNumBrokers.isPresent() && expectedNumBrokers.getAsInt() != zkInfo.brokers().size()) {
            throw new MigrationCheckException(INVALID_ZK_STATE + "expected " + expectedNumBrokers.getAsInt() +
                " broker registrations, but saw " + zkInfo.brokers().size() + ". Found broker ids: " +
                zkInfo.brokers().keySet());
        }
    }

    /**
     * Send an ApiVersionsRequest to the broker over a channel built as the controller builds its
     * own channel to brokers, and wait for the answer within controller.socket.timeout.ms.
     */
    private static ApiVersionsResponseData requestApiVersions(KafkaConfig config, Node node) throws IOException {
        Time time = Time.SYSTEM;
        LogContext logContext = new LogContext("[MigrationCheckTool targetBrokerId=" + node.idString() + "] ");
        // The channel uses the controller's inter-broker security protocol, listener and SASL
        // mechanism, so this test also fails when those settings cannot reach the brokers.
        ChannelBuilder channelBuilder = ChannelBuilders.clientChannelBuilder(
            config.interBrokerSecurityProtocol(),
            JaasContext.Type.SERVER,
            config,
            config.interBrokerListenerName(),
            config.saslMechanismInterBrokerProtocol(),
            time,
            config.saslInterBrokerHandshakeRequestEnable(),
            logContext);
        // This one timeout bounds both the wait for the connection and, as the client's default
        // request timeout, the wait for the response.
        int timeoutMs = config.controllerSocketTimeoutMs();
        // The client is built fresh for each broker. It allows 1 request in flight, has no
        // reconnect backoff and does not discover broker versions on its own, so the explicit
        // request below is the only ApiVersionsRequest. Closing runs in reverse, client before
        // metrics.
        try (Metrics metrics = new Metrics();
             NetworkClient client = new NetworkClient(
                 new Selector(Selector.NO_IDLE_TIMEOUT_MS, metrics, time, "migration-check", channelBuilder, logContext),
                 new ManualMetadataUpdater(List.of(node)),
                 "migration-check-tool",
                 1,
                 0,
                 0,
                 Selectable.USE_DEFAULT_BUFFER_SIZE,
                 Selectable.USE_DEFAULT_BUFFER_SIZE,
                 timeoutMs,
                 config.connectionSetupTimeoutMs(),
                 config.connectionSetupTimeoutMaxMs(),
                 time,
                 false,
                 new ApiVersions(),
                 logContext,
                 MetadataRecoveryStrategy.NONE)) {
            // awaitReady returns false instead of throwing when the connection is not ready in
            // time; that becomes a SocketTimeoutException, which is an IOException.
            if (!NetworkClientUtils.awaitReady(client, node, time, timeoutMs)) {
                throw new SocketTimeoutException("Failed to connect to broker " + node + " within " +
                    timeoutMs + " ms");
            }
            ClientResponse response = NetworkClientUtils.sendAndReceive(client,
                client.newClientRequest(node.idString(), new ApiVersionsRequest.Builder(),
                    time.milliseconds(), true), time);
            // The cast holds because the request sent was an ApiVersionsRequest.
            return ((ApiVersionsResponse) response.responseBody()).data();
        }
    }
}
