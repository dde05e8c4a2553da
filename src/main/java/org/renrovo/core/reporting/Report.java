/*
 * A report design of a module: a compiled JasperReports file (.jasper).
 */
package org.renrovo.core.reporting;

import java.io.File;

public class Report {

    private final File file;

    public Report(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
