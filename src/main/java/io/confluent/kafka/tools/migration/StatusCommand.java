/*
 * Infers the migration mode from the controller config and a few single-znode reads, printing each
 * clue and then the apparent mode. The config picks the branch. With migration enabled,
 * /controller is read first. With it disabled and no zookeeper.connect, the mode is FINALIZED and
 * ZooKeeper is never opened. With it disabled and zookeeper.connect set, /migration is read first.
 * Some contradictory states throw instead of naming a mode.
 */
package io.confluent.kafka.tools.migration;

import java.io.PrintStream;
import java.util.Optional;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.zk.KafkaZkClient;
import kafka.zk.ZKControllerRegistration;

import org.apache.kafka.metadata.migration.ZkMigrationLeadershipState;
import org.apache.kafka.server.config.ZkConfigs;

import scala.collection.Seq;

/**
 * The status command: which migration mode the cluster appears to be in.
 */
public final class StatusCommand {
    /**
     * A mode is only ever printed, by name, in the final line.
     */
    enum Mode {
        PREMIGRATION,
        HYBRID_DUAL_WRITE,
        PURE_DUAL_WRITE,
        FINALIZED
    }

    static void run(PrintStream out, String controllerConfigPath) throws Exception {
        out.println(MigrationCheckTool.BANNER);
        out.println("Running migration status check.");
        out.println("controllerConfigPath = " + controllerConfigPath);
        out.println(MigrationCheckTool.BANNER);
        Properties controllerProps = MigrationCheckTool.loadControllerConfig(out, controllerConfigPath);
        String zkConnect = controllerProps.getProperty(ZkConfigs.ZK_CONNECT_CONFIG);
        Mode mode;
        if (MigrationCheckTool.migrationEnabled(controllerProps)) {
            out.println("zookeeper.metadata.migration.enable = true. Loading zookeeper znodes...");
            // The client exists only for the reads in this branch and is closed before the mode is
            // printed.
            try (KafkaZkClient zkClient = createZkClient(controllerProps)) {
                mode = migrationEnabledMode(out, zkClient);
            }
        } else if (zkConnect == null) {
            out.println("zookeeper.metadata.migration.enable = false and zookeeper.connect = null. " +
                "Migration appears to be fully FINALIZED.");
            mode = Mode.FINALIZED;
        } else {
            out.println("zookeeper.metadata.migration.enable = false although zookeeper.connect = " +
                zkConnect + ". Checking ZK...");
            try (KafkaZkClient zkClient = createZkClient(controllerProps)) {
                mode = migrationDisabledMode(out, zkClient);
            }
        }
        out.println("Apparent mode: " + mode);
    }

    private static KafkaZkClient createZkClient(Properties controllerProps) {
        return MigrationCheckTool.createZkClient(new KafkaConfig(controllerProps, false));
    }

    private static boolean isKRaftController(ZKControllerRegistration controller) {
        // Only an epoch above 0 counts as KRaft; a missing epoch reads as -1, and -1 or 0 count as
        // ZooKeeper.
        return ZookeeperMigrationInfo.kraftControllerEpoch(controller) > 0;
    }

    private static Mode migrationEnabledMode(PrintStream out, KafkaZkClient zkClient)
            throws MigrationCheckException {
        Optional<ZKControllerRegistration> controller = ZookeeperMigrationInfo.readController(zkClient);
        if (controller.isEmpty()) {
            // In this branch an absent /controller is an error, not a mode.
            throw new MigrationCheckException("ERROR: /controller znode not found, so no controller is active.");
        }
        if (!isKRaftController(controller.get())) {
            out.println("/controller znode contains ZK controller " + controller.get().broker());
            Optional<ZkMigrationLeadershipState> migrationState = ZookeeperMigrationInfo.readMigrationState(zkClient);
            // A /migration znode still at its initial -1 values counts as PREMIGRATION, as in the
            // preflight check.
            if (migrationState.isPresent() && !PreflightCheckCommand.isInitialMigrationState(migrationState.get())) {
                throw new MigrationCheckException("ERROR: /migration znode exists. If you reverted the " +
                    "migration, delete /migration znode and set zookeeper.metadata.migration.enable=false.");
            }
            return Mode.PREMIGRATION;
        }
        out.println("/controller znode contains KRAFT controller " + controller.get().broker());
        // These are the broker ids registered in ZooKeeper, printed as e.g. [1, 2]; any entry
        // means HYBRID_DUAL_WRITE, none means PURE_DUAL_WRITE.
        Seq<Object> brokerIds = zkClient.getSortedBrokerList();
        if (brokerIds.nonEmpty()) {
            out.println("Some znodes for ZK brokers remain: " + brokerIds.mkString("[", ", ", "]") +
                ". Cluster appears to be in HYBRID_DUAL_WRITE");
            return Mode.HYBRID_DUAL_WRITE;
        }
        out.println("No znodes for ZK brokers remain.");
        return Mode.PURE_DUAL_WRITE;
    }

    private static Mode migrationDisabledMode(PrintStream out, KafkaZkClient zkClient)
            throws MigrationCheckException {
        // A missing /migration decides PREMIGRATION before /controller is read at all.
        if (ZookeeperMigrationInfo.readMigrationState(zkClient).isEmpty()) {
            out.println("/migration znode is not present. Migration has not started.");
            return Mode.PREMIGRATION;
        }
        Optional<ZKControllerRegistration> controller = ZookeeperMigrationInfo.readController(zkClient);
        // A missing /controller or a KRaft one both lead to FINALIZED; only a ZooKeeper controller
        // with /migration present throws.
        if (controller.isPresent() && !isKRaftController(controller.get())) {
            throw new MigrationCheckException("ERROR: /migration znode exists but cluster is in " +
                "ZooKeeper mode. If you reverted the migration, delete /migration znode.");
        }
        out.println("/migration znode is present. Migration appears to be fully FINALIZED.");
        return Mode.FINALIZED;
    }
}
