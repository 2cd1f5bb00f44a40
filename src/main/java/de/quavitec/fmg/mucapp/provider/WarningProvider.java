package de.quavitec.fmg.mucapp.provider;

import de.quavitec.fmg.mucapp.model.Warning;

public interface WarningProvider {
	/**
	 * Returns the current warning
	 */
	public Warning getWarning();
	/**
	 * Whether the warning shall be displayed as full screen.
	 * @return TRUE - full screen
	 */
	public boolean displayAsFullScreen(Warning warning);
	public static class ShowHolder{
		public final Warning warning;
		public ShowHolder(Warning warning){
			this.warning = warning;
		}
	}
}
