/*
 * Adds protobuf-lite output to BaseData: subclasses supply an empty builder and fill it with their
 * fields plus a time value, and build() chains both steps and then casts the result to T.
 */
package mine.tracking.core.run.data;

import com.google.protobuf.GeneratedMessageLite;

public abstract class BaseDataProto<T extends GeneratedMessageLite> extends BaseData {

    public BaseDataProto(int id) {
        super(id);
    }

    public abstract GeneratedMessageLite.Builder createBuilder();

    public abstract GeneratedMessageLite.Builder createParam(GeneratedMessageLite.Builder builder, long time);

    public T build(long track) {
        return (T) createParam(createBuilder(), track).build();
    }
}
