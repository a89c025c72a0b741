/*
 * A form plugin that runs the shared LicenseService check before a form opens, after the base
 * class's own handling.
 */
package kd.imc.irew.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 描述:授权控制
 */
public class LicenseFormPlugin extends AbstractFormPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		LicenseService.preOpenForm(e);
	}
}
