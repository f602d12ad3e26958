/*
 * Turns a broker's ApiVersions response into one of two migration states, failing first when the
 * response carries an error code.
 */
package io.confluent.kafka.tools.migration;

import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.protocol.Errors;

/**
 * What a ZooKeeper-mode broker says of migration in its ApiVersions response.
 */
public enum BrokerMigrationStatus {
    ZK_MODE_MIGRATION_DISABLED,
    ZK_MODE_MIGRATION_READY;

    /**
     * Any error code, e.g. UNSUPPORTED_VERSION, throws with that error's name before
     * zkMigrationReady is read.
     */
    static BrokerMigrationStatus fromApiVersionsResponseData(ApiVersionsResponseData data)
            throws MigrationCheckException {
        if (data.errorCode() != Errors.NONE.code()) {
            throw new MigrationCheckException("ApiVersions request failed with error " +
                Errors.forCode(data.errorCode()).name());
        }
        return data.zkMigrationReady() ? ZK_MODE_MIGRATION_READY : ZK_MODE_MIGRATION_DISABLED;
    }
}
