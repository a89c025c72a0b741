/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.form.plugin;

import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin {
    public void preOpenForm(PreOpenFormEventArgs e) {
    }
}
