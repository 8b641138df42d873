/*
 * Turns a batch of queued messages into the request body; TWorker posts it only when the result is
 * a byte array.
 */
package mine.tracking.core.run.child;

import java.util.LinkedList;

import mine.tracking.core.run.mes.TMesData;

public interface Parser {
    Object parseData(LinkedList<TMesData> mes);
}
