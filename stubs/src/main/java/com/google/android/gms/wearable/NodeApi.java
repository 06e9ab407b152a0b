// Stand-in (a small working replacement) for Google Play services' NodeApi, written for this
// project. The one connected node is this same app, so the watch side and the phone side of the
// app reach each other through it: getConnectedNodes and getLocalNode both give that node.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class NodeApi {

    static final Node LOCAL_NODE = new Node("local-flip-node", "This app");

    public static final class GetConnectedNodesResult implements Result {
        private final List<Node> mNodes;

        GetConnectedNodesResult(List<Node> nodes) {
            mNodes = nodes;
        }

        public List<Node> getNodes() {
            return mNodes;
        }

        @Override
        public Status getStatus() {
            return new Status(0);
        }
    }

    public static final class GetLocalNodeResult implements Result {
        private final Node mNode;

        GetLocalNodeResult(Node node) {
            mNode = node;
        }

        public Node getNode() {
            return mNode;
        }

        @Override
        public Status getStatus() {
            return new Status(0);
        }
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        List<Node> nodes = new ArrayList<>();
        // Lists this app's own node; Play services lists only other devices here, never the local
        // one.
        nodes.add(LOCAL_NODE);
        return new PendingResult<>(new GetConnectedNodesResult(nodes));
    }

    public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
        return new PendingResult<>(new GetLocalNodeResult(LOCAL_NODE));
    }
}
