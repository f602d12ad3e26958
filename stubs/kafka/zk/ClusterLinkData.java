/*
 * Stand-in for the data of a cluster link, which belongs to the cluster-linking broker extension
 * that no served package has. It only carries what the test passes in; the stand-in
 * ClusterLinkManager reads the link id.
 */
package kafka.zk;

import org.apache.kafka.common.Uuid;

import scala.Option;

public record ClusterLinkData(String linkName, Uuid linkId, Option<String> clusterId,
                              Option<String> otherOption, boolean flag) {
}
