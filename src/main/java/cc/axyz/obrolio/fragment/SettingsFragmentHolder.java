/*
 * Wraps a SettingsFragment so that an activation code passed to onActivate goes straight to its
 * activate method.
 */
package cc.axyz.obrolio.fragment;

public final class SettingsFragmentHolder {

    public final SettingsFragment fragment;

    public SettingsFragmentHolder(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    public final void onActivate(String code) {
        fragment.activate(code);
    }
}
