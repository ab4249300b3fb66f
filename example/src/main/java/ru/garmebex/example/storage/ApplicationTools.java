/* Stands in for the embedding application's storage: applications kept in memory; lifecycle calls are recorded. */
package ru.garmebex.example.storage;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.ext.ApplicationExtTools;

/** Applications are only stored; none runs, so none is ever executing. */
public class ApplicationTools implements ApplicationExtTools {
    /**
     * The in-memory store behind every lookup in this class.
     */
    final Store<IApplicationBean> store = new Store<>();
    /** How many times each lifecycle call was made, by method name. */
    public final Map<String, Integer> calls = new ConcurrentHashMap<>();

    /**
     * New applications start enabled, since Bean.enable defaults to true, so getAllWorkI returns
     * them.
     */
    public IApplicationBean add(Long containerId, Long parentId, String name) {
        return store.add(new ApplicationBean(containerId, parentId, name));
    }

    /**
     * merge starts a count at 1 and adds 1 on each later call, atomically per key in the
     * ConcurrentHashMap.
     */
    private void record(String call) { calls.merge(call, 1, Integer::sum); }

    public String genPath(IApplicationBean application) {
        // Recurses up the parent ids, e.g. app c under b under a gives "a.b.c"; a parent that
        // findOneI does not find ends the walk there.
        return findOneI(application.getParentId()).map(p -> genPath(p) + ".").orElse("") + application.getName();
    }

    public String getNickName() { return "example"; }
    public void prepareForClose() { record("prepareForClose"); }
    /**
     * Only an enable of exactly TRUE counts as working; null counts as off.
     */
    public List<IApplicationBean> getAllWorkI() { return store.find(a -> Boolean.TRUE.equals(a.getEnable())); }
    public boolean isExecute(IApplicationBean application) { return false; }
    public void startAllAutoStartUp() { record("startAllAutoStartUp"); }
    public void updateApplications() { record("updateApplications"); }
    public Optional<IApplicationBean> findOneI(Long id) { return store.one(id); }
}
