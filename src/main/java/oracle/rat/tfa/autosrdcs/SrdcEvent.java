/*
 * Wraps an EventMapEntity and turns each added event into a map that holds the event's fields plus
 * host, database, instance, component and alsoCollectFor. Those file fields are looked up from the
 * FileEntity store by the event's file name, and each map is tagged as an automatic TFAScanning
 * collection. Equality and hashCode both rest on the event name.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;

public class SrdcEvent {

    private EventMapEntity event;
    private List<Map<String, Object>> metadata;

    public SrdcEvent(EventMapEntity event) {
        this.event = event;
        this.metadata = new ArrayList<Map<String, Object>>();
        addMetadata(event);
    }

    public SrdcEvent() {
        event = null;
    }

    public void setEvent(EventMapEntity event) {
        this.event = event;
    }

    public EventMapEntity getEvent() {
        return event;
    }

    /**
     * Each call appends one map, so metadata can hold several events; a FileEntity must exist for
     * the event's file name, since its fields are read directly.
     */
    public void addMetadata(EventMapEntity event) {
        Map<String, Object> data = new HashMap<String, Object>();
        FileEntityDA dao = new FileEntityDA();

        FileEntity fentity = dao.pIdx.get(event.getFileName());

        data.put("str", event.getStr());
        data.put("timestamp", event.getTimestamp());
        data.put("searchString", event.getSearchString());
        data.put("fileName", event.getFileName());
        data.put("host", fentity.getHostname());
        data.put("database", fentity.getDatabase());
        data.put("instance", fentity.getInstance());
        data.put("component", fentity.getComponent());
        data.put("alsoCollectFor", fentity.getAlsoCollectFor());
        data.put("requestClient", "TFAScanning");
        data.put("collectionType", "auto");

        metadata.add(data);
    }

    public List<Map<String, Object>> getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (this.getClass() != other.getClass()) {
            return false;
        }

        final SrdcEvent event = (SrdcEvent)other;

        if (this.event == event.getEvent()) {
            return true;
        }

        // At this point both events are non-null, or exactly one is null, which means unequal.
        if ((this.event == null && event.getEvent() != null) || (this.event != null && event.getEvent() == null)) {
            return false;
        }

        return (this.event.getEventName().equals(event.getEvent().getEventName()));
    }

    @Override
    public int hashCode() {
        // A null event hashes to 0, which matches equals treating two null events as equal.
        return event == null ? 0 : event.getEventName().hashCode();
    }
}
