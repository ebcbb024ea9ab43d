/*
 * Declares the injection entry points for the target selector screens, with one inject overload
 * per activity, fragment or dialog. It also nests a provider interface that host activities
 * implement so their fragments can fetch this component.
 */
package com.vallavio.ui.targetselector;

import com.vallavio.ui.dialog.SelectFolderDialog;
import com.vallavio.util.di.ComponentProvider;

public interface TargetSelectorComponent {

    void inject(ChooseCopyDestinationActivity chooseCopyDestinationActivity);

    void inject(ChooseDestinationCloudProviderFragment chooseDestinationCloudProviderFragment);

    interface TargetSelectorComponentProvider extends ComponentProvider<TargetSelectorComponent> {}

	void inject(SelectFolderDialog selectFolderDialog);

	void inject(ChooseSaveToDestinationCloudProviderFragment chooseSaveToDestinationCloudProviderFragment);
}
