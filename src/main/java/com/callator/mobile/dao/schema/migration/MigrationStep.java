package com.callator.mobile.dao.schema.migration;

/**
 * One SQL statement of the schema's history, named V_&lt;major&gt;_&lt;minor&gt;_&lt;description&gt;.sql.
 */
public class MigrationStep {

    private final Version version;
    private final String sql;

    MigrationStep(Version version, String sql) {
        this.version = version;
        this.sql = sql;
    }

    public Version getVersion() {
        return version;
    }

    public String getSql() {
        return sql;
    }

    public static class Version {

        private final int major;
        private final int minor;

        Version(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }
    }
}
