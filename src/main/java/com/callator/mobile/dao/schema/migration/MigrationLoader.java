package com.callator.mobile.dao.schema.migration;

import com.callator.mobile.utils.resource.ResourceLoader;
import com.callator.mobile.utils.resource.ResourceLocation;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the schema's migration scripts, in list order, from a resource location. The database
 * version is the number of scripts applied, so version n has run the first n scripts.
 */
public class MigrationLoader {

    private final ResourceLocation location;
    private String[] scripts = new String[0];
    private List<MigrationStep> steps;

    public MigrationLoader(ResourceLocation location) {
        this.location = location;
    }

    public void setScripts(String[] scriptNames) {
        scripts = scriptNames;
    }

    /**
     * Reads every script; a missing or malformed one is a build fault and throws.
     */
    public void load() {
        List<MigrationStep> loaded = new ArrayList<MigrationStep>();
        ResourceLoader loader = new ResourceLoader();
        for (String script : scripts) {
            String[] parts = script.split("_");
            MigrationStep.Version version = new MigrationStep.Version(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            try {
                String sql = loader.load(ResourceLocation.fromPath(location.getType() + location.getPath() + script));
                loaded.add(new MigrationStep(version, sql.trim()));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("Missing migration " + script, e);
            }
        }
        steps = loaded;
    }

    public Iterable<MigrationStep> getAllMigrations() {
        return steps;
    }

    /**
     * @return the scripts a database of the given version has not run yet.
     */
    public Iterable<MigrationStep> getMigrationsSince(int version) {
        return steps.subList(version, steps.size());
    }

    public int getLatestVersion() {
        return steps.size();
    }
}
