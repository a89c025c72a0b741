/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
}
