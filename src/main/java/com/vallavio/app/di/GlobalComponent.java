/*
 * Declares the singleton-scoped dependency graph built from GlobalModule. Its inject methods fill
 * the injected fields of service, operation and activity objects that are created elsewhere, and
 * they return the object passed in. The plus methods open child components for login, target
 * selection and the main activity, which can draw on this graph's bindings. The two policy
 * accessors let code outside injection fetch those objects directly.
 */
package com.vallavio.app.di;

import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.dao.OrganizationPolicyManager;
import com.vallavio.operation.cloudprovider.CreateFolderOperation;
import com.vallavio.operation.vallavio.ApplyPolicyOperation;
import com.vallavio.operation.vallavio.AssociateOperation;
import com.vallavio.operation.vallavio.DownEncryptUploadOperation;
import com.vallavio.operation.vallavio.PrepareUploadOperation;
import com.vallavio.operation.vallavio.UpdatePolicyOperation;
import com.vallavio.operation.vallavio.ValidateTokenOperation;
import com.vallavio.service.FolderPolicyService;
import com.vallavio.ui.activity.CentralizedPinActivity;
import com.vallavio.ui.activity.MainActivityComponent;
import com.vallavio.ui.activity.MainActivityModule;
import com.vallavio.ui.activity.PinSettingsActivity;
import com.vallavio.ui.activity.TrustedSharingActivity;
import com.vallavio.ui.export.SaveASTrustedSharingActivity;
import com.vallavio.ui.externalfiles.DecryptFileActivity;
import com.vallavio.ui.login.LoginComponent;
import com.vallavio.ui.targetselector.TargetSelectorComponent;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = {GlobalModule.class})
public interface GlobalComponent {
  FolderPolicyService inject(FolderPolicyService target);
  AssociateOperation inject(AssociateOperation target);
  ApplyPolicyOperation inject(ApplyPolicyOperation target);
  DownEncryptUploadOperation inject(DownEncryptUploadOperation target);
  CreateFolderOperation inject(CreateFolderOperation target);
  PrepareUploadOperation inject(PrepareUploadOperation target);
  UpdatePolicyOperation inject(UpdatePolicyOperation target);
  ValidateTokenOperation inject(ValidateTokenOperation target);

  CentralizedPinActivity inject(CentralizedPinActivity target);
  PinSettingsActivity inject(PinSettingsActivity target);
  TrustedSharingActivity inject(TrustedSharingActivity target);
  SaveASTrustedSharingActivity inject(SaveASTrustedSharingActivity target);
  DecryptFileActivity inject(DecryptFileActivity target);

  LoginComponent plusLogin();
  // The two plusDestinationSelector overloads differ only by parameter list: the no-argument one
  // yields the target selector child, and the one taking a MainActivityModule yields the main
  // activity child.
  TargetSelectorComponent plusDestinationSelector ();
  MainActivityComponent plusDestinationSelector(MainActivityModule module);

  OrganizationPolicyManager organizationPolicyManager();
  OrganizationPolicyEngine organizationPolicyEngine();
}
