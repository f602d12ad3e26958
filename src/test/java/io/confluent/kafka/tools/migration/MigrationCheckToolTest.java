/*
 * Tests a command-line migration check tool that inspects a controller config and ZooKeeper state
 * before, during and after moving a ZooKeeper-mode cluster to a KRaft controller.
 * MigrationCheckToolTestEnv owns everything a test starts: a ZooKeeper harness, an optional KRaft
 * controller harness, ZooKeeper-mode brokers, a temp directory and a buffer that captures the
 * tool's output. ConfigGenerator builds controller and broker properties from a snapshot of that
 * environment (ZooKeeper address, bound controller port, brokers' inter-broker ports), so a test
 * calls reset(env) after the environment changes and before generating properties. Most tests
 * start a cluster, write the controller properties to a file, run the tool's "preflight-check" or
 * "status" command, then compare the captured text or the thrown exception's message. A few tests
 * call PreflightCheckCommand or BrokerMigrationStatus helpers directly, with no cluster.
 */
package io.confluent.kafka.tools.migration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kafka.server.ControllerServer;
import kafka.server.KRaftQuorumImplementation;
import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.server.KafkaServer;
import kafka.server.QuorumTestHarness;
import kafka.server.SharedServer;
import kafka.server.link.ClusterLinkConfig;
import kafka.server.link.ClusterLinkConfig$;
import kafka.server.link.ClusterLinkManager;
import kafka.utils.EmptyKRaftTestInfo;
import kafka.utils.EmptyTestInfo;
import kafka.zk.ClusterLinkData;
import kafka.zk.ZKControllerRegistration;

import net.sourceforge.argparse4j.inf.ArgumentParserException;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.metadata.BrokerState;
import org.apache.kafka.metadata.migration.ZkMigrationLeadershipState;
import org.apache.kafka.metadata.properties.MetaPropertiesEnsemble;
import org.apache.kafka.metadata.properties.PropertiesUtils;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.None$;
import scala.Option;
import scala.collection.Seq;
import scala.jdk.javaapi.CollectionConverters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Tag("bazel:size:large")
public final class MigrationCheckToolTest {
    /**
     * Used only by close(), so that a failure in one teardown step is logged and the remaining
     * cleanup still runs.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MigrationCheckToolTest.class);

    /**
     * A subclass with no overrides; startZkHarness sets it up with EmptyTestInfo, and the env then
     * uses its zkConnect, zkClient and createBroker.
     */
    class ZkQuorumTestHarness extends QuorumTestHarness {
    }

    /**
     * A harness whose single controller is built from a fixed Properties and cluster id;
     * startKRaftHarness passes ConfigGenerator.controllerProps and the ZooKeeper brokers' cluster
     * id, so the controller formats its log for the same cluster the brokers already belong to.
     */
    class KRaftQuorumTestHarness extends QuorumTestHarness {
        /**
         * Used unchanged both as the harness's only controller config and as the KafkaConfig in
         * newKRaftQuorum.
         */
        private final Properties controllerProps;
        /**
         * Must equal the cluster id the ZooKeeper brokers report, or the formatted controller
         * would belong to a different cluster.
         */
        private final String clusterId;
        KRaftQuorumTestHarness(Properties controllerProps, String clusterId) {
            this.controllerProps = controllerProps;
            this.clusterId = clusterId;
        }
        @Override
        public Seq<Properties> kraftControllerConfigs(TestInfo testInfo) {
            // A one-element Scala Seq, so the harness sees exactly one controller config.
            return CollectionConverters.asScala(Collections.singletonList(controllerProps)).toSeq();
        }
        @Override
        public void addFormatterSettings(Formatter formatter) {
            // Applied by newKRaftQuorum before formatter.run(), so the meta properties written to
            // the metadata log dir carry this cluster id.
            formatter.setClusterId(clusterId);
            // The bootstrap metadata produced by the formatter, later passed to ControllerServer,
            // is built for the latest production metadata version.
            formatter.setReleaseVersion(MetadataVersion.latestProduction());
        }
        @Override
        public KRaftQuorumImplementation newKRaftQuorum(Properties overridingProps) {
            // The inherited version would replace the listeners, security protocol map, voters and
            // metadata dir of controllerProps, so the controller is started from them as given.
            try {
                // Built from controllerProps only; overridingProps is not applied.
                KafkaConfig config = new KafkaConfig(controllerProps);
                Formatter formatter = new Formatter()
                    .setNodeId(config.nodeId())
                    .addDirectory(config.metadataLogDir())
                    .setMetadataLogDirectory(config.metadataLogDir())
                    .setControllerListenerName(config.controllerListenerNames().head())
                    // testAfterMigration restarts the controller on the same log dir.
                    .setIgnoreFormatted(true);
                // Cluster id and release version must be set before run(), because run() writes
                // them and bootstrapMetadata() below reads the result.
                addFormatterSettings(formatter);
                formatter.run();
                // Starts empty and is completed only once the controller socket binds; on a first
                // start controllerPort is 0, so the real voter address is not known until then.
                CompletableFuture<Map<Integer, InetSocketAddress>> votersFuture = new CompletableFuture<>();
                // The meta properties are loaded from the metadata log dir that formatter.run()
                // has just written, so formatting has to come first.
                SharedServer sharedServer = new SharedServer(config,
                    new MetaPropertiesEnsemble.Loader().addMetadataLogDir(config.metadataLogDir()).load(),
                    Time.SYSTEM, new Metrics(), votersFuture, Collections.emptyList(), faultHandlerFactory());
                ControllerServer controllerServer = new ControllerServer(sharedServer,
                    KafkaRaftServer.configSchema(), formatter.bootstrapMetadata());
                // The callback is registered before startup() so it is in place when the port is
                // bound. Example: props with "1000@localhost:0" bind, say, port 41234, and the
                // future completes with {1000 -> localhost:41234}.
                controllerServer.socketServerFirstBoundPortFuture().thenAccept(port -> votersFuture.complete(
                    Collections.singletonMap(config.nodeId(), new InetSocketAddress("localhost", port))));
                controllerServer.startup();
                // Hands the running controller, its log dir, the voters future and the cluster id
                // to the harness, which uses them for controllerServer() and tearDown().
                return new KRaftQuorumImplementation(controllerServer, faultHandlerFactory(),
                    new File(config.metadataLogDir()), votersFuture, clusterId, this, faultHandler());
            } catch (Exception e) {
                // The overridden method declares no checked exceptions, so formatting or startup
                // failures are rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A mutable, chainable builder: setters change single fields, reset(env) restores the defaults
     * and refreshes the environment-derived fields, and controllerProps() and brokerProps(id) read
     * whatever values the fields hold when they are called.
     */
    class ConfigGenerator {
        /**
         * Each node's log.dir is a subdirectory named after its id: "1000" for the controller and
         * the broker id for each broker.
         */
        final File tempDirBase;

        boolean migrationEnable;
        boolean forceZkConnectEnabled;
        String zkConnect;
        /**
         * 0 until a KRaft harness exists; a listener on port 0 binds a free port.
         */
        int controllerPort;
        SecurityProtocol interbrokerSecurityProtocol;
        /**
         * Broker id to bound INTERBROKER port, taken from the brokers running at the last reset;
         * brokerProps falls back to 0 for ids it lacks, and tests read it to build expected
         * "BrokerEndPoint" lines.
         */
        Map<Integer, Integer> interBrokerPorts;

        /**
         * tempDirBase is fixed for the generator's lifetime; every other field comes from reset.
         */
        ConfigGenerator(MigrationCheckToolTestEnv env) throws Exception {
            this.tempDirBase = env.tempDirBase;
            reset(env);
        }

        /**
         * Reset the ConfigGenerator state.
         */
        ConfigGenerator reset(MigrationCheckToolTestEnv env) throws Exception {
            this.migrationEnable = true;
            this.forceZkConnectEnabled = false;
            // Null when no ZooKeeper harness is running; controllerProps and brokerProps would
            // then pass null to Properties.setProperty, which throws, unless migration and forced
            // connect are both off or setZkConnect supplies a value.
            this.zkConnect = env.zkConnect();
            if (env.kraftHarness == null) {
                this.controllerPort = 0;
            } else {
                // Blocks until the controller's socket has bound, so a reset right after
                // startKRaftHarness gets the real port rather than 0.
                this.controllerPort = env.kraftHarness.controllerServer().
                    socketServerFirstBoundPortFuture().get();
            }
            this.interbrokerSecurityProtocol = SecurityProtocol.PLAINTEXT;
            this.interBrokerPorts = new HashMap<>();
            // Only brokers still held in env.brokers are included.
            for (KafkaServer broker : env.brokers.values()) {
                this.interBrokerPorts.put(broker.config().brokerId(),
                    broker.socketServer().boundPort(new ListenerName("INTERBROKER")));
            }
            return this;
        }

        ConfigGenerator setMigrationEnable(boolean migrationEnable) {
            this.migrationEnable = migrationEnable;
            return this;
        }

        ConfigGenerator setForceZkConnectEnabled(boolean forceZkConnectEnabled) {
            this.forceZkConnectEnabled = forceZkConnectEnabled;
            return this;
        }

        ConfigGenerator setZkConnect(String zkConnect) {
            this.zkConnect = zkConnect;
            return this;
        }

        ConfigGenerator setInterbrokerSecurityProtocol(SecurityProtocol interbrokerSecurityProtocol) {
            this.interbrokerSecurityProtocol = interbrokerSecurityProtocol;
            return this;
        }

        /**
         * Builds a controller config for node 1000 that lists itself as the only voter. The
         * CONTROLLER listener serves the controller itself; the INTERBROKER name and its protocol
         * in the map tell the tool how to reach the brokers.
         */
        Properties controllerProps() {
            Properties props = new Properties();
            props.setProperty("process.roles", "controller");
            props.setProperty("node.id", "1000");
            // With controllerPort 0 this is "1000@localhost:0"; newKRaftQuorum supplies the real
            // address through its voters future.
            props.setProperty("controller.quorum.voters", String.format("1000@localhost:%d", controllerPort));
            if (migrationEnable) {
                props.setProperty("zookeeper.metadata.migration.enable", "true");
            }
            // With both flags false, zookeeper.connect is omitted; testAfterMigration's status
            // output then reports "zookeeper.connect = null".
            if (migrationEnable || forceZkConnectEnabled) {
                props.setProperty("zookeeper.connect", zkConnect);
            }
            props.setProperty("listeners", String.format("CONTROLLER://:%d", controllerPort));
            props.setProperty("controller.listener.names", "CONTROLLER");
            props.setProperty("advertised.listeners", String.format("CONTROLLER://127.0.0.1:%d", controllerPort));
            props.setProperty("inter.broker.listener.name", "INTERBROKER");
            props.setProperty("confluent.cluster.link.enable", "false");
            // The INTERBROKER protocol is taken from the field;
            // testPreflightCheckWithIncorrectSecurityProtocol sets SSL here while the brokers
            // listen with PLAINTEXT.
            props.setProperty("listener.security.protocol.map",
                String.format("INTERBROKER:%s,CONTROLLER:PLAINTEXT", interbrokerSecurityProtocol.name));
            props.setProperty("log.dir", new File(tempDirBase, "1000").getAbsolutePath());
            props.setProperty("unstable.api.versions.enable", "false");
            props.setProperty("unstable.feature.versions.enable", "false");
            return props;
        }

        /**
         * Builds a ZooKeeper-mode broker config: process.roles is empty, and the KRaft-related
         * keys are added only when migration is enabled.
         */
        Properties brokerProps(int id) {
            Properties props = new Properties();
            props.setProperty("broker.id", String.valueOf(id));
            props.setProperty("process.roles", "");
            // These let a broker with migration enabled find and register with controller 1000;
            // before any KRaft harness the voter address uses port 0.
            if (migrationEnable) {
                props.setProperty("controller.quorum.voters", String.format("1000@localhost:%d", controllerPort));
                props.setProperty("zookeeper.metadata.migration.enable", "true");
                props.setProperty("controller.listener.names", "CONTROLLER");
            }
            if (migrationEnable || forceZkConnectEnabled) {
                props.setProperty("zookeeper.connect", zkConnect);
            }
            // INTERBROKER reuses the port recorded for this id at the last reset, else binds a
            // free port; EXTERNAL always binds a free port.
            props.setProperty("listeners",
                String.format("INTERBROKER://:%d,EXTERNAL://:%d", interBrokerPorts.getOrDefault(id, 0), 0));
            props.setProperty("advertised.listeners",
                String.format("INTERBROKER://127.0.0.1:%d,EXTERNAL://127.0.0.1:%d", interBrokerPorts.getOrDefault(id, 0), 0));
            props.setProperty("inter.broker.listener.name", "INTERBROKER");
            props.setProperty("confluent.cluster.link.enable", "false");
            // INTERBROKER's protocol must match the controller's map entry for the tool's outbound
            // connections to succeed.
            props.setProperty("listener.security.protocol.map",
                String.format("INTERBROKER:%s,EXTERNAL:PLAINTEXT,CONTROLLER:PLAINTEXT",
                    interbrokerSecurityProtocol.name));
            props.setProperty("log.dir", new File(tempDirBase, String.valueOf(id)).getAbsolutePath());
            props.setProperty("unstable.api.versions.enable", "false");
            props.setProperty("unstable.feature.versions.enable", "false");
            return props;
        }

        /**
         * Generate properties for broker with override.
         */
        Properties brokerPropsWithOverride(int id, Map<String, String> overrides) {
            Properties props = brokerProps(id);
            for (Map.Entry<String, String> entry : overrides.entrySet()) {
                props.setProperty(entry.getKey(), entry.getValue());
            }
            return props;
        }
    }

    /**
     * Owns every resource a test starts and is used in try-with-resources; close() releases them
     * even when some steps fail.
     */
    class MigrationCheckToolTestEnv implements AutoCloseable {
        final File tempDirBase;
        /**
         * Captures everything the tool prints through stream; output() and clearOutput() read and
         * reset it.
         */
        final ByteArrayOutputStream byteArrayOutputStream;
        /**
         * Autoflush is on and the encoding is UTF-8.
         */
        final PrintStream stream;
        /**
         * Null until startZkHarness; zkConnect() and ConfigGenerator.reset read it.
         */
        QuorumTestHarness zkHarness;
        /**
         * Null until startKRaftHarness; ConfigGenerator.reset uses its presence to decide whether
         * controllerPort is 0.
         */
        QuorumTestHarness kraftHarness;
        /**
         * A TreeMap, so iteration, and therefore waits and reset's port map, follow ascending
         * broker id.
         */
        Map<Integer, KafkaServer> brokers;

        MigrationCheckToolTestEnv() throws Exception {
            this.tempDirBase = TestUtils.tempDirectory("migrationCheckToolTest");
            this.byteArrayOutputStream = new ByteArrayOutputStream();
            this.stream = new PrintStream(byteArrayOutputStream, true, "utf8");
            this.brokers = new TreeMap<>();
        }

        /**
         * Start the ZooKeeper harness.
         */
        void startZkHarness(){
            // ZooKeeper must be running before any broker is created, because createBroker builds
            // the broker through this harness.
            this.zkHarness = new ZkQuorumTestHarness(); // use the harness for just zk broker
            zkHarness.setUp(new EmptyTestInfo());
        }

        /**
         * Return the ZooKeeper connection string.
         */
        String zkConnect() {
            // Null rather than an exception when ZooKeeper was never started.
            return zkHarness == null ? null : zkHarness.zkConnect();
        }

        /**
         * Create a broker with the given configuration.
         */
        KafkaServer createBroker(Properties props) {
            // The broker id is parsed from the props, so props without broker.id fail here.
            int brokerId = Integer.parseInt(props.getProperty("broker.id"));
            // Ids are unique keys in brokers; re-creating an id requires shutdownBrokers first.
            if (brokers.containsKey(brokerId)) {
                throw new RuntimeException("Already created broker " + brokerId);
            }
            KafkaConfig kafkaConfig = new KafkaConfig(props, false);
            // The cast holds because these props leave process.roles empty, making the broker a
            // ZooKeeper-mode server.
            KafkaServer broker = (KafkaServer) zkHarness.
                    createBroker(kafkaConfig, Time.SYSTEM, true, Option.empty());
            brokers.put(brokerId, broker);
            return broker;
        }

        /**
         * Wait for the broker to become the active controller.
         */
        void waitToBecomeActiveController(KafkaServer brokerToWaitFor) throws Exception {
            // Polls until the timeout in TestUtils; status tests call it before creating broker 1,
            // so that /controller names broker 0.
            TestUtils.waitForCondition(() -> brokerToWaitFor.kafkaController().isActive(),
                "Waiting for zk broker to become the active controller.");
        }

        /**
         * Wait for each of the given brokers to be in the RUNNING state.
         */
        void waitForRunningState(Collection<KafkaServer> brokersToWaitFor) throws Exception {
            // Brokers are waited on one at a time, so the total wait can grow with the number of
            // brokers.
            for (KafkaServer server : brokersToWaitFor) {
                TestUtils.waitForCondition(() -> server.brokerState() == BrokerState.RUNNING,
                    "Waiting for brokerServer to transition to RUNNING state.");
            }
        }

        /**
         * Start the Kraft harness.
         */
        void startKRaftHarness(Properties props, String clusterId) {
            // Only one controller is kept; the old one is torn down before the new one starts.
            // Props computed by reset before this call still hold the old controller's port, so
            // the new controller binds that same port.
            if (kraftHarness != null) {
                kraftHarness.tearDown();
                kraftHarness = null;
            }
            kraftHarness = new KRaftQuorumTestHarness(props, clusterId);
            kraftHarness.setUp(new EmptyKRaftTestInfo());
        }

        /**
         * Shutdown the given brokers.
         */
        void shutdownBrokers(Integer... brokerIds) throws Exception {
            for (int brokerId : brokerIds) {
                KafkaServer broker = brokers.get(brokerId);
                broker.shutdown();
                brokers.remove(brokerId);
            }
        }

        /**
         * Wait for the controller to see a certain number of ready brokers.
         */
        void waitForControllerReady(int minReadyBrokers) throws Exception {
            // Requires a running KRaft harness; fails with a timeout if fewer than minReadyBrokers
            // brokers are ready within 5 seconds.
            kraftHarness.controllerServer().controller().
                waitForReadyBrokers(minReadyBrokers).get(5, TimeUnit.SECONDS);
        }

        /**
         * Write out a config file and return the path.
         */
        String writeConfigurationFile(Properties props) throws Exception {
            // Each call writes a new temp file, so a test can hold several config files at once.
            File tempFile = TestUtils.tempFile();
            PropertiesUtils.writePropertiesFile(props, tempFile.getAbsolutePath(), false);
            return tempFile.getAbsolutePath();
        }

        /**
         * Run the migration tool.
         * @param args the arguments to supply to the tool.
         */
        void execute(String... args) throws Exception {
            // Exceptions thrown by the tool, such as MigrationCheckException or
            // ArgumentParserException, propagate unchanged to the caller's assertThrows.
            MigrationCheckTool.execute(args, stream);
        }

        /**
         * Get all the text the tool has written to the output stream.
         */
        String output() {
            // Flushed before reading so no buffered text is missed.
            stream.flush();
            return byteArrayOutputStream.toString();
        }

        /**
         * Clear the tool's output.
         */
        void clearOutput() {
            // Called between two runs in the same test, so that the second assertion sees only the
            // second run's text.
            byteArrayOutputStream.reset();
        }

        @Override
        public void close() throws Exception {
            for (KafkaServer broker : brokers.values()) {
                try {
                    broker.shutdown();
                } catch (Exception e) {
                    LOG.error("Error shutting down " + broker.config().brokerId(), e);
                }
            }
            // Cleared so that a second close() finds no brokers to shut down.
            brokers.clear();
            try {
                stream.close();
            } catch (Exception e) {
                LOG.error("Error closing PrintStream", e);
            }
            try {
                byteArrayOutputStream.close();
            } catch (Exception e) {
                LOG.error("Error closing byteArrayOutputStream", e);
            }
            try {
                if (zkHarness != null) {
                    zkHarness.tearDown();
                    zkHarness = null;
                }
            } catch (Exception e) {
                LOG.error("Error during zkHarness tearDown", e);
            }
            try {
                if (kraftHarness != null) {
                    kraftHarness.tearDown();
                    kraftHarness = null;
                }
            } catch (Exception e) {
                LOG.error("Error during kraftHarness tearDown", e);
            }
            try {
                Utils.delete(tempDirBase);
            } catch (Exception e) {
                LOG.error("Error deleting temporary directory " + tempDirBase.getAbsolutePath(), e);
            }
        }
    }

    @Test
    public void testNoArguments() throws Exception {
        // With no arguments the parser fails before any subcommand runs, so no cluster is needed.
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            assertEquals("too few arguments",
                assertThrows(ArgumentParserException.class,
                    () -> env.execute()).getMessage());
        }
    }

    @Test
    public void testHelp() throws Exception {
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            // --help is reported as an ArgumentParserException with the message "Help Screen",
            // which the test catches.
            assertEquals("Help Screen",
                assertThrows(ArgumentParserException.class,
                    () -> env.execute("--help")).getMessage());
        }
    }

    @Test
    public void testPreflightCheckWithMigrationConfiguredOff() throws Exception {
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            // No ZooKeeper is started; with migration off, neither zookeeper.connect nor the
            // migration flag is written, and the tool rejects the config before connecting
            // anywhere.
            ConfigGenerator generator = new ConfigGenerator(env).setMigrationEnable(false);
            String tempFile = env.writeConfigurationFile(generator.controllerProps());
            assertEquals("Invalid controller configuration: zookeeper.metadata.migration.enable " +
                "must be set to true.",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("preflight-check", "--controller-config", tempFile)).getMessage());
        }
    }

    @Test
    public void testPreflightCheckWithBrokerConfigSupplied() throws Exception {
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            // The explicit address is needed because no ZooKeeper harness exists and brokerProps
            // would otherwise store null.
            ConfigGenerator generator = new ConfigGenerator(env).setZkConnect("localhost:2181");
            // A broker config is passed where a controller config is expected; its empty
            // process.roles triggers the error.
            String tempFile = env.writeConfigurationFile(generator.brokerProps(0));
            assertEquals("Invalid controller configuration: process.roles must be set to " +
                "'controller'. Did you pass the wrong configuration file?",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("preflight-check", "--controller-config", tempFile)).getMessage());
        }
    }

    @Test
    public void testPreflightCheckBeforeZkInitialization() throws Exception {
        // ZooKeeper is running but no broker has ever registered with it, so /cluster/id is
        // absent.
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness();
            ConfigGenerator generator = new ConfigGenerator(env);
            String tempFile = env.writeConfigurationFile(generator.controllerProps());
            assertEquals("Invalid preflight Zookeeper state: /cluster/id not found in ZooKeeper. " +
                "The ZooKeeper ensemble may be empty or uninitialized, or the controller config " +
                "may point at the wrong ZooKeeper. Verify zookeeper.connect in the controller config " +
                "points at the cluster's ZooKeeper and that the brokers have run against it at least once.",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("preflight-check", "--controller-config", tempFile)).getMessage());
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    public void testPreflightCheckBeforeMigration(boolean withExpectedNumBrokers) throws Exception {
        // The parameter adds "--expected-num-brokers 2", which matches the two running brokers;
        // the expected output has an "expectedNumBrokers = 2" line only in that case.
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness(); // zk broker with quorum harness
            ConfigGenerator generator = new ConfigGenerator(env);
            env.createBroker(generator.brokerProps(0));
            env.createBroker(generator.brokerProps(1));
            env.waitForRunningState(env.brokers.values());
            // to check a preflight zk configuration, the controller config needs to be supplied
            String tempFile = env.writeConfigurationFile(generator.reset(env).controllerProps());
            if (withExpectedNumBrokers) {
                env.execute("preflight-check", "--controller-config", tempFile, "--expected-num-brokers", "2");
            } else {
                env.execute("preflight-check", "--controller-config", tempFile);
            }
            // The tool probes brokers in id order; the expected ports come from the reset done
            // after both brokers were running, and -1 makes a missing entry show up as a mismatch.
            assertEquals(String.format("======================================================================%n" +
                "Running preflight migration check.%n" +
                "controllerConfigPath = %s%n" +
                "%s" +
                "======================================================================%n" +
                "Checking controller config...%n" +
                "Loading zookeeper znodes...%n" +
                "Checking controller config after loading information from zookeeper...%n" +
                "Checking ACL principals...%n" +
                "Checking zookeeper znodes...%n" +
                "Testing outbound connections to brokers...%n" +
                "Testing outbound connection to BrokerEndPoint(id=0, host=127.0.0.1:%d)%n" +
                "Testing outbound connection to BrokerEndPoint(id=1, host=127.0.0.1:%d)%n" +
                "All preflight checks passed.%n", tempFile, withExpectedNumBrokers
                ? String.format("expectedNumBrokers = 2%n") : "",
                generator.interBrokerPorts.getOrDefault(0, -1),
                generator.interBrokerPorts.getOrDefault(1, -1)), env.output());
        }
    }

    @Test
    public void testBrokerMigrationStatusZkModeDisabledIsAccepted() throws Exception {
        // A broker that reports it is not ZooKeeper-migration ready maps to
        // ZK_MODE_MIGRATION_DISABLED.
        ApiVersionsResponseData responseData = new ApiVersionsResponseData();
        responseData.setZkMigrationReady(false);
        assertEquals(BrokerMigrationStatus.ZK_MODE_MIGRATION_DISABLED,
            BrokerMigrationStatus.fromApiVersionsResponseData(responseData));
    }

    @Test
    public void testIsInitialMigrationState() throws Exception {
        // The first four constructor values are all -1 here, which counts as initial; the cases
        // below set just one of those four to a real value, and each is then not initial.
        ZkMigrationLeadershipState initialState = new ZkMigrationLeadershipState(-1, -1, -1, -1,
                Time.SYSTEM.milliseconds(), 0, -1, -1);
        assertTrue(PreflightCheckCommand.isInitialMigrationState(initialState));
        ZkMigrationLeadershipState activeState = new ZkMigrationLeadershipState(
                1000, 1, 100, 42, Time.SYSTEM.milliseconds(), 0, 0, 0);
        assertFalse(PreflightCheckCommand.isInitialMigrationState(activeState));
        long now = Time.SYSTEM.milliseconds();
        assertFalse(PreflightCheckCommand.isInitialMigrationState(
                        new ZkMigrationLeadershipState(1000, -1, -1, -1, now, 0, -1, -1)));
        assertFalse(PreflightCheckCommand.isInitialMigrationState(
                        new ZkMigrationLeadershipState(-1, 1, -1, -1, now, 0, -1, -1)));
        assertFalse(PreflightCheckCommand.isInitialMigrationState(
                        new ZkMigrationLeadershipState(-1, -1, 100, -1, now, 0, -1, -1)));
        assertFalse(PreflightCheckCommand.isInitialMigrationState(
                        new ZkMigrationLeadershipState(-1, -1, -1, 42, now, 0, -1, -1)));
    }

    @Test
    public void testPreflightCheckFailsWithNoRegisteredBrokers() throws Exception {
        // No broker registrations are present, so the preflight check must refuse to migrate.
        ZookeeperMigrationInfo zkInfo = new ZookeeperMigrationInfo(
            Optional.of("test-cluster-id"),
            new TreeMap<>(),
            Optional.empty(),
            Optional.of(new ZKControllerRegistration(0, Option.empty(), 0)),
            false,
            Collections.emptyList(),
            Collections.emptyList());

        // Checked directly on a hand-built ZookeeperMigrationInfo with an empty broker map and a
        // controller registration, so no cluster is started.
        assertEquals("Invalid preflight Zookeeper state: no broker registrations found " +
            "under /brokers/ids. Migrating now would copy empty metadata to KRaft and drop " +
            "existing topics. Ensure all brokers are running and registered in ZooKeeper " +
            "before migrating.",
            assertThrows(MigrationCheckException.class,
                () -> PreflightCheckCommand.checkZkInfo(zkInfo, OptionalInt.empty())).getMessage());
    }

    @Test
    public void testPreflightCheckWithNoSensitiveClusterLinkConfigs() throws Exception {
        // Cluster linking is enabled on the brokers, but password.encoder.secret is not set.
        Map<String, String> overrides = new HashMap<>();
        overrides.put("confluent.cluster.link.enable", "true");
        overrides.put("confluent.cluster.link.metadata.topic.enable", "true");
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness();
            ConfigGenerator generator = new ConfigGenerator(env);
            env.createBroker(generator.brokerPropsWithOverride(0, overrides));
            env.createBroker(generator.brokerPropsWithOverride(1, overrides));
            env.waitForRunningState(env.brokers.values());
            // The link config holds only bootstrap.servers, which is not sensitive, so preflight
            // passes without an encoder secret in the controller config.
            ClusterLinkData linkData = new ClusterLinkData("test-link", Uuid.randomUuid(), Option.apply("test-cluster-id"), Option.empty(), false);
            Properties linkProps = new Properties();
            linkProps.setProperty("bootstrap.servers", "localhost:123");
            ClusterLinkConfig linkConfig = ClusterLinkConfig$.MODULE$.create(linkProps, None$.empty(), false);
            // The link is created through broker 0 and stored in its encoded form.
            ClusterLinkManager clusterLinkManager = new ClusterLinkManager(env.brokers.get(0));
            clusterLinkManager.createClusterLink(
                linkData, linkConfig, clusterLinkManager.configEncoder().encode(linkProps));
            // to check a preflight zk configuration, the controller config needs to be supplied
            String tempFile = env.writeConfigurationFile(generator.reset(env).controllerProps());
            env.execute("preflight-check", "--controller-config", tempFile);
            // No --expected-num-brokers is given, so the header has no expectedNumBrokers line.
            assertEquals(String.format("======================================================================%n" +
                "Running preflight migration check.%n" +
                "controllerConfigPath = %s%n" +
                "======================================================================%n" +
                "Checking controller config...%n" +
                "Loading zookeeper znodes...%n" +
                "Checking controller config after loading information from zookeeper...%n" +
                "Checking ACL principals...%n" +
                "Checking zookeeper znodes...%n" +
                "Testing outbound connections to brokers...%n" +
                "Testing outbound connection to BrokerEndPoint(id=0, host=127.0.0.1:%d)%n" +
                "Testing outbound connection to BrokerEndPoint(id=1, host=127.0.0.1:%d)%n" +
                "All preflight checks passed.%n", tempFile,
                generator.interBrokerPorts.getOrDefault(0, -1),
                generator.interBrokerPorts.getOrDefault(1, -1)), env.output());
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    public void testPreflightCheckWithSensitiveClusterLinkConfigs(boolean nonExistentConfig) throws Exception {
        // The brokers set password.encoder.secret, but controllerProps never does, so the check
        // fails whenever the tool finds a link that needs it.
        Map<String, String> overrides = new HashMap<>();
        overrides.put("confluent.cluster.link.enable", "true");
        overrides.put("confluent.cluster.link.metadata.topic.enable", "true");
        overrides.put("password.encoder.secret", "random");
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness();
            ConfigGenerator generator = new ConfigGenerator(env);
            env.createBroker(generator.brokerPropsWithOverride(0, overrides));
            env.createBroker(generator.brokerPropsWithOverride(1, overrides));
            env.waitForRunningState(env.brokers.values());
            ClusterLinkData linkData = new ClusterLinkData("test-link", Uuid.randomUuid(), Option.apply("test-cluster-id"), Option.empty(), false);
            Properties linkProps = new Properties();
            linkProps.setProperty("bootstrap.servers", "localhost:123");
            // One case uses a key the link config does not define, the other uses
            // sasl.jaas.config; the test expects the same error for both.
            if (nonExistentConfig) {
                linkProps.setProperty("non.existent.config", "random-value");
            } else {
                linkProps.setProperty("sasl.jaas.config", "random-value");
            }
            ClusterLinkConfig linkConfig = ClusterLinkConfig$.MODULE$.create(linkProps, None$.empty(), false);
            ClusterLinkManager clusterLinkManager = new ClusterLinkManager(env.brokers.get(0));
            clusterLinkManager.createClusterLink(
                linkData, linkConfig, clusterLinkManager.configEncoder().encode(linkProps));
            // to check a preflight zk configuration, the controller config needs to be supplied
            String tempFile = env.writeConfigurationFile(generator.reset(env).controllerProps());
            // Written after reset so the controller file has migration enabled and the live
            // ZooKeeper address.
            assertEquals("Invalid controller configuration: zookeeper metadata migration requires password.encoder.secret to be set in the controller config because of sensitive cluster link configurations.",
                    assertThrows(MigrationCheckException.class,
                        () -> env.execute("preflight-check", "--controller-config", tempFile)).getMessage());
        }
    }

    @Test
    public void testPreflightCheckWithIncorrectSecurityProtocol() throws Exception {
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness(); // zk broker with quorum harness
            ConfigGenerator generator = new ConfigGenerator(env);
            env.createBroker(generator.brokerProps(0));
            env.createBroker(generator.brokerProps(1));
            env.waitForRunningState(env.brokers.values());
            // writing the controller configuration file with invalid interbroker listener
            String tempFile = env.writeConfigurationFile(
                generator.setInterbrokerSecurityProtocol(SecurityProtocol.SSL).controllerProps());
            // the preflight check would fail because the outbound connection to the brokers
            // will be made using an invalid listener, leading to an IOException when getting
            // the apiVersionsResponse
            assertThrows(IOException.class,
                () -> env.execute("preflight-check", "--controller-config", tempFile));
        }
    }

    @Test
    public void testPreflightCheckBeforeMigrationWithUnexpectedNumBrokers() throws Exception {
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness(); // zk broker with quorum harness
            ConfigGenerator generator = new ConfigGenerator(env);
            env.createBroker(generator.brokerProps(0));
            env.createBroker(generator.brokerProps(1));
            env.waitForRunningState(env.brokers.values());
            // to check a preflight zk configuration, the controller config needs to be supplied
            String tempFile = env.writeConfigurationFile(generator.reset(env).controllerProps());
            // Three brokers are expected but only 0 and 1 registered; the message lists the ids
            // that were found.
            assertEquals("Invalid preflight Zookeeper state: expected 3 broker registrations, but saw 2. " +
                "Found broker ids: [0, 1]",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("preflight-check", "--controller-config", tempFile, "--expected-num-brokers", "3")).getMessage());
        }
    }

    @Test
    public void testPreflightCheckBeforeMigrationWithMigrationZnodeStillPresent() throws Exception {
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness(); // zk broker with quorum harness
            ConfigGenerator generator = new ConfigGenerator(env);
            // 1. create brokers with no migration enabled config.
            env.createBroker(generator.brokerProps(0));
            env.createBroker(generator.brokerProps(1));
            env.waitForRunningState(env.brokers.values());

            // 2. Create migration znode before migration preflight check.
            ZkMigrationLeadershipState migrationState = new ZkMigrationLeadershipState(
                1000,
                1,
                100,
                42,
                Time.SYSTEM.milliseconds(),
                -1,
                0,
                0);
            // Writes the /migration znode if it is absent, before the tool reads it.
            env.zkHarness.zkClient().getOrCreateMigrationState(migrationState);

            // to check a preflight zk configuration, the controller config needs to be supplied
            String tempFile = env.writeConfigurationFile(generator.reset(env).controllerProps());
            assertEquals("Invalid preflight Zookeeper state: /migration znode is already present with non-initial " +
                    "state. Has migration started? If you reverted the migration, please delete the /migration " +
                    "znode before retrying.",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("preflight-check", "--controller-config", tempFile)).getMessage());
        }
    }

    @Test
    public void testPreflightCheckWithInvalidAclPrincipal() throws Exception {
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness();
            // The ACL check runs before the znode checks, so ZooKeeper alone is enough. Only the
            // prefixed ACL's principal lacks the principalType: part.
            env.zkHarness.zkClient().createRecursive("/kafka-acl/Topic/foo", ("{\"version\":1,\"acls\":" +
                "[{\"principal\":\"User:alice\",\"permissionType\":\"Allow\",\"operation\":\"Read\"," +
                "\"host\":\"*\"}]}").getBytes(StandardCharsets.UTF_8), true);
            env.zkHarness.zkClient().createRecursive("/kafka-acl-extended/prefixed/Topic/foo", ("{\"version\":1," +
                "\"acls\":[{\"principal\":\"alice\",\"permissionType\":\"Allow\",\"operation\":\"Read\"," +
                "\"host\":\"*\"}]}").getBytes(StandardCharsets.UTF_8), true);
            // A fresh generator is enough here because no broker or controller state is needed.
            String tempFile = env.writeConfigurationFile(new ConfigGenerator(env).controllerProps());
            assertEquals("Invalid ACL principal in ZooKeeper: 'alice' is not of the form principalType:name.",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("preflight-check", "--controller-config", tempFile)).getMessage());
        }
    }

    @Test
    public void testStatusCheckBeforeMigration() throws Exception {
        // Broker 0 is made the active controller before broker 1 exists, so the output can name
        // "ZK controller 0".
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness(); // zk broker with quorum harness
            ConfigGenerator generator = new ConfigGenerator(env);
            env.createBroker(generator.brokerProps(0));
            env.waitToBecomeActiveController(env.brokers.get(0));
            env.createBroker(generator.brokerProps(1));
            env.waitForRunningState(env.brokers.values());
            // to check a preflight zk configuration, the controller config needs to be supplied
            String tempFile = env.writeConfigurationFile(generator.reset(env).controllerProps());
            env.execute("status", "--controller-config", tempFile);
            // With no KRaft controller and migration enabled, the tool reports PREMIGRATION.
            assertEquals(String.format("======================================================================%n" +
                "Running migration status check.%n" +
                "controllerConfigPath = %s%n" +
                "======================================================================%n" +
                "Checking controller config...%n" +
                "zookeeper.metadata.migration.enable = true. Loading zookeeper znodes...%n" +
                "/controller znode contains ZK controller 0%n" +
                "Apparent mode: PREMIGRATION%n", tempFile), env.output());
        }
    }

    @Test
    public void testPreflightCheckWithoutControllerZnode() throws Exception {
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness();
            // After the shutdown, broker 0 stays in env.brokers and close() handles it later.
            ConfigGenerator generator = new ConfigGenerator(env);
            env.createBroker(generator.brokerProps(0));
            env.waitForRunningState(env.brokers.values());
            // Shut down the running broker so the /controller znode is deleted from ZK
            // before the preflight check runs.
            env.brokers.get(0).shutdown();

            String tempFile = env.writeConfigurationFile(generator.reset(env).controllerProps());
            // No controller is registered in ZooKeeper, so preflight refuses to run.
            assertEquals("Invalid preflight Zookeeper state: /controller not found in " +
                "ZooKeeper, so no broker is currently registered as the active controller. " +
                "Ensure the ZooKeeper-based brokers are running and healthy (a controller " +
                "has been elected) before running the migration preflight check.",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("preflight-check", "--controller-config", tempFile)).getMessage());
        }
    }

    @Test
    public void testDuringMigrationHybridDualWrite() throws Exception {
        // Puts the cluster into a hybrid state: ZooKeeper brokers running, then a KRaft controller
        // started for their cluster, then the brokers restarted with migration enabled so they
        // register with it.
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness();
            ConfigGenerator generator = new ConfigGenerator(env);
            env.createBroker(generator.brokerProps(0));
            env.createBroker(generator.brokerProps(1));

            // Wait for both brokers to reach RUNNING before starting the KRaft controller.
            env.waitForRunningState(env.brokers.values());

            String clusterId = env.brokers.get(0).clusterId();
            // reset runs while no KRaft harness exists, so the controller config binds a free port
            // with migration enabled.
            env.startKRaftHarness(generator.reset(env).controllerProps(), clusterId);
            env.shutdownBrokers(0, 1);
            // Now reads the live controller's port; the broker map is empty after shutdown, so the
            // new brokers bind fresh inter-broker ports.
            generator.reset(env);
            env.createBroker(generator.brokerProps(0));
            env.createBroker(generator.brokerProps(1));
            // Both restarted brokers must be ready at the controller before the tool looks at
            // ZooKeeper.
            env.waitForControllerReady(2);
            String tempFile = env.writeConfigurationFile(generator.reset(env).controllerProps());

            // Once the KRaft controller holds /controller with epoch 1, preflight reports that
            // migration has started.
            assertEquals("Invalid preflight Zookeeper state: /controller znode contains valid kraftControllerEpoch " +
                "1. Has migration started?",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("preflight-check", "--controller-config", tempFile)).getMessage());

            // The failed preflight run may already have printed progress lines, so they are
            // cleared before checking status.
            env.clearOutput();
            env.execute("status", "--controller-config", tempFile);
            // Broker znodes for 0 and 1 are still present, so the status is HYBRID_DUAL_WRITE.
            assertEquals(String.format("======================================================================%n" +
                "Running migration status check.%n" +
                "controllerConfigPath = %s%n" +
                "======================================================================%n" +
                "Checking controller config...%n" +
                "zookeeper.metadata.migration.enable = true. Loading zookeeper znodes...%n" +
                "/controller znode contains KRAFT controller 1000%n" +
                "Some znodes for ZK brokers remain: [0, 1]. Cluster appears to be in " +
                    "HYBRID_DUAL_WRITE%n" +
                "Apparent mode: HYBRID_DUAL_WRITE%n", tempFile), env.output());
        }
    }


    @Test
    public void testDuringMigrationPureDualWrite() throws Exception {
        // Same setup as the hybrid test, but with one broker that is shut down after it registers
        // with the controller, so no ZooKeeper broker znodes remain.
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness();
            ConfigGenerator generator = new ConfigGenerator(env);
            env.createBroker(generator.brokerProps(0));

            // Wait for the single ZK broker to reach RUNNING before starting the KRaft controller.
            env.waitForRunningState(env.brokers.values());

            String clusterId = env.brokers.get(0).clusterId();
            env.startKRaftHarness(generator.reset(env).controllerProps(), clusterId);
            env.shutdownBrokers(0);
            generator.reset(env);
            env.createBroker(generator.brokerProps(0));
            env.waitForControllerReady(1);
            env.shutdownBrokers(0);
            String tempFile = env.writeConfigurationFile(generator.reset(env).controllerProps());

            assertEquals("Invalid preflight Zookeeper state: /controller znode contains valid kraftControllerEpoch " +
                    "1. Has migration started?",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("preflight-check", "--controller-config", tempFile)).getMessage());

            env.clearOutput();
            env.execute("status", "--controller-config", tempFile);
            // A KRaft controller plus no remaining broker znodes gives PURE_DUAL_WRITE.
            assertEquals(String.format("======================================================================%n" +
                    "Running migration status check.%n" +
                    "controllerConfigPath = %s%n" +
                    "======================================================================%n" +
                    "Checking controller config...%n" +
                    "zookeeper.metadata.migration.enable = true. Loading zookeeper znodes...%n" +
                    "/controller znode contains KRAFT controller 1000%n" +
                    "No znodes for ZK brokers remain.%n" +
                    "Apparent mode: PURE_DUAL_WRITE%n", tempFile),
                env.output());
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    public void testAfterMigration(boolean forceZkConnectEnabled) throws Exception {
        // Runs a dual-write phase with one broker, then restarts the controller with migration
        // disabled; the parameter decides whether zookeeper.connect stays in the controller
        // config.
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness();
            ConfigGenerator generator = new ConfigGenerator(env);
            env.createBroker(generator.brokerProps(0));

            // Wait for the single ZK broker to reach RUNNING before starting the KRaft controller.
            env.waitForRunningState(env.brokers.values());
            String clusterId = env.brokers.get(0).clusterId();

            // start and stop kraft harness, so that we can become zkMigrationReady
            env.startKRaftHarness(generator.reset(env).controllerProps(), clusterId);
            env.shutdownBrokers(0);
            generator.reset(env);
            env.createBroker(generator.brokerProps(0));
            env.waitForControllerReady(1);
            env.shutdownBrokers(0);

            // restart the kraft harness again with migration configurations disabled, and
            // optionally zk.connect enabled
            env.startKRaftHarness(
                generator.reset(env).setMigrationEnable(false).setForceZkConnectEnabled(forceZkConnectEnabled).controllerProps(),
                clusterId);
            // The generator still holds the restart settings, so the file matches the running
            // controller's config.
            String tempFile = env.writeConfigurationFile(generator.controllerProps());
            assertEquals("Invalid controller configuration: zookeeper.metadata.migration.enable " +
                    "must be set to true.",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("preflight-check", "--controller-config", tempFile)).getMessage());
            env.clearOutput();
            env.execute("status", "--controller-config", tempFile);
            // With zookeeper.connect kept, the tool checks ZooKeeper and finds /migration; without
            // it, the tool decides from the config alone.
            if (forceZkConnectEnabled) {
                assertEquals(String.format("======================================================================%n" +
                        "Running migration status check.%n" +
                        "controllerConfigPath = %s%n" +
                        "======================================================================%n" +
                        "Checking controller config...%n" +
                        "zookeeper.metadata.migration.enable = false although zookeeper.connect = %s. Checking ZK...%n" +
                        "/migration znode is present. Migration appears to be fully FINALIZED.%n" +
                        "Apparent mode: FINALIZED%n", tempFile, generator.zkConnect), env.output());
            } else {
                assertEquals(String.format("======================================================================%n" +
                        "Running migration status check.%n" +
                        "controllerConfigPath = %s%n" +
                        "======================================================================%n" +
                        "Checking controller config...%n" +
                        "zookeeper.metadata.migration.enable = false and zookeeper.connect = null. Migration " +
                        "appears to be fully FINALIZED.%n" +
                        "Apparent mode: FINALIZED%n", tempFile), env.output());
            }
        }
    }

    @Test
    public void testStatusCheckRevertedButMigrationStillEnabled() throws Exception {
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness(); // zk broker with quorum harness
            // Broker 0 becomes the controller first so the cluster is in its ZooKeeper state
            // before the znode is added.
            ConfigGenerator generator = new ConfigGenerator(env);
            env.createBroker(generator.brokerProps(0));
            env.waitToBecomeActiveController(env.brokers.get(0));
            env.createBroker(generator.brokerProps(1));
            env.waitForRunningState(env.brokers.values());

            // Create migration ZNode
            ZkMigrationLeadershipState migrationState = new ZkMigrationLeadershipState(
                1000,
                1,
                100,
                42,
                Time.SYSTEM.milliseconds(),
                -1,
                0,
                0);
            env.zkHarness.zkClient().getOrCreateMigrationState(migrationState);

            // to check a preflight zk configuration, the controller config needs to be supplied
            String tempFile = env.writeConfigurationFile(generator.reset(env).controllerProps());
            assertEquals("ERROR: /migration znode exists. If you reverted the migration, delete " +
                "/migration znode and set zookeeper.metadata.migration.enable=false.",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("status", "--controller-config", tempFile)).getMessage());
        }
    }

    @Test
    public void testStatusCheckRevertedButMigrationZnodeNotDeleted() throws Exception {
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness(); // zk broker with quorum harness
            ConfigGenerator generator = new ConfigGenerator(env);
            env.createBroker(generator.brokerProps(0));
            env.waitToBecomeActiveController(env.brokers.get(0));
            env.createBroker(generator.brokerProps(1));
            env.waitForRunningState(env.brokers.values());

            // Create migration ZNode
            ZkMigrationLeadershipState migrationState = new ZkMigrationLeadershipState(
                1000,
                1,
                100,
                42,
                Time.SYSTEM.milliseconds(),
                -1,
                0,
                0);
            env.zkHarness.zkClient().getOrCreateMigrationState(migrationState);

            // to check a preflight zk configuration, the controller config needs to be supplied
            String tempFile = env.writeConfigurationFile(generator.reset(env).
                setMigrationEnable(false).setForceZkConnectEnabled(true).controllerProps());
            assertEquals("ERROR: /migration znode exists but cluster is in ZooKeeper mode. If " +
                "you reverted the migration, delete /migration znode.",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("status", "--controller-config", tempFile)).getMessage());
        }
    }

    @Test
    public void testStatusCheckWithoutControllerOrMigrationZnode() throws Exception {
        try (MigrationCheckToolTestEnv env = new MigrationCheckToolTestEnv()) {
            env.startZkHarness();
            // Only ZooKeeper is started, so neither /controller nor /migration exists.
            ConfigGenerator generator = new ConfigGenerator(env);
            // With migration enabled, a ZooKeeper without /controller has no active controller.
            String migrationEnabledFile = env.writeConfigurationFile(generator.controllerProps());
            assertEquals("ERROR: /controller znode not found, so no controller is active.",
                assertThrows(MigrationCheckException.class,
                    () -> env.execute("status", "--controller-config", migrationEnabledFile)).getMessage());

            // With migration disabled but zookeeper.connect kept, no /migration means it never began.
            String migrationDisabledFile = env.writeConfigurationFile(
                generator.setMigrationEnable(false).setForceZkConnectEnabled(true).controllerProps());
            env.clearOutput();
            env.execute("status", "--controller-config", migrationDisabledFile);
            // Only the ending is checked, since the header contains the temp file's path.
            assertTrue(env.output().endsWith(String.format(
                "/migration znode is not present. Migration has not started.%n" +
                "Apparent mode: PREMIGRATION%n")), env.output());
        }
    }
}
