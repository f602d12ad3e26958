/*
 * Checked failure whose message main prints to standard error, then exits 1.
 */
package io.confluent.kafka.tools.migration;

/**
 * A failed check. Its message tells the operator what is wrong.
 */
public class MigrationCheckException extends Exception {
    public MigrationCheckException(String message) {
        super(message);
    }
}
