/*
 * Test helper missing from Kafka's test jar: the KRaft twin of kafka.utils.EmptyTestInfo. Its
 * display name makes TestInfoUtils.isKRaft true, so that QuorumTestHarness starts a KRaft
 * controller instead of ZooKeeper.
 */
package kafka.utils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.TestInfo;

public class EmptyKRaftTestInfo implements TestInfo {
    @Override
    public String getDisplayName() {
        return "quorum=kraft";
    }

    @Override
    public Set<String> getTags() {
        return Collections.emptySet();
    }

    @Override
    public Optional<Class<?>> getTestClass() {
        // Empty here, whereas a TestInfo that JUnit injects gives the running test's class.
        return Optional.empty();
    }

    @Override
    public Optional<Method> getTestMethod() {
        return Optional.empty();
    }
}
