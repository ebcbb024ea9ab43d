/*
 * Builds the app's dependency graph and fills the injected fields of services, operations,
 * activities and fragments from it. The builder needs a GlobalModule, and the component's
 * initialize method turns the modules into a chain of providers: context, then policy DAO, parser,
 * manager and engine, then identity, storage and resources, then confirmation and ownership
 * engine. Providers wrapped in ScopedProvider create their object on the first get() and hand back
 * that same object on every later call. Unwrapped factories create a new object on each call. The
 * login, main-activity and target-selector subcomponents, and the navigation drawer nested in the
 * main one, read the parent's scoped providers through the outer instance, so they share its
 * singletons. Each subcomponent instance builds its own event bus and screen-level objects.
 */
package com.vallavio.app.di;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.LoaderManager;
import android.view.View;

import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.DaoPolicyService_Factory;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicyDao;
import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.dao.OrganizationPolicyEngineImpl;
import com.vallavio.dao.OrganizationPolicyEngineImpl_Factory;
import com.vallavio.dao.OrganizationPolicyManager;
import com.vallavio.dao.OrganizationPolicyManagerImpl;
import com.vallavio.dao.OrganizationPolicyManagerImpl_Factory;
import com.vallavio.dao.OrganizationPolicyModule;
import com.vallavio.dao.OrganizationPolicyModule_ProvideOrganizationPolicyDaoFactory;
import com.vallavio.dao.OrganizationPolicyModule_ProvideOrganizationPolicyEngineFactory;
import com.vallavio.dao.OrganizationPolicyModule_ProvideOrganizationPolicyManagerFactory;
import com.vallavio.dao.OrganizationPolicyModule_ProvideOrganizationPolicyParserFactory;
import com.vallavio.dao.OrganizationPolicyParser;
import com.vallavio.dao.OrganizationPolicyParserImpl_Factory;
import com.vallavio.operation.cloudprovider.CreateFolderOperation;
import com.vallavio.operation.cloudprovider.CreateFolderOperation_MembersInjector;
import com.vallavio.operation.vallavio.ApplyPolicyOperation;
import com.vallavio.operation.vallavio.ApplyPolicyOperation_MembersInjector;
import com.vallavio.operation.vallavio.AssociateOperation;
import com.vallavio.operation.vallavio.AssociateOperation_MembersInjector;
import com.vallavio.operation.vallavio.DownEncryptUploadOperation;
import com.vallavio.operation.vallavio.DownEncryptUploadOperation_MembersInjector;
import com.vallavio.operation.vallavio.PrepareUploadOperation;
import com.vallavio.operation.vallavio.PrepareUploadOperation_MembersInjector;
import com.vallavio.operation.vallavio.UpdatePolicyOperation;
import com.vallavio.operation.vallavio.UpdatePolicyOperation_MembersInjector;
import com.vallavio.operation.vallavio.ValidateTokenOperation;
import com.vallavio.operation.vallavio.ValidateTokenOperation_MembersInjector;
import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.privacypolicy.OwnershipEngineImpl;
import com.vallavio.privacypolicy.OwnershipEngineImpl_Factory;
import com.vallavio.privacypolicy.OwnershipEngineModule;
import com.vallavio.privacypolicy.OwnershipEngineModule_ProvideOwnershipEngineFactory;
import com.vallavio.privacypolicy.OwnershipEngineModule_ProvideUserConfirmationManagerFactory;
import com.vallavio.privacypolicy.UserConfirmationManager;
import com.vallavio.privacypolicy.UserConfirmationManagerImpl;
import com.vallavio.privacypolicy.UserConfirmationManagerImpl_Factory;
import com.vallavio.service.FolderPolicyService;
import com.vallavio.service.FolderPolicyService_MembersInjector;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.CentralizedPinActivity;
import com.vallavio.ui.activity.CentralizedPinActivity_MembersInjector;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.MainActivityComponent;
import com.vallavio.ui.activity.MainActivityModule;
import com.vallavio.ui.activity.MainActivityModule_ProvideContextFactory;
import com.vallavio.ui.activity.MainActivityModule_ProvideScreenWideBusFactory;
import com.vallavio.ui.activity.MainActivity_MembersInjector;
import com.vallavio.ui.activity.PinSettingsActivity;
import com.vallavio.ui.activity.PinSettingsActivity_MembersInjector;
import com.vallavio.ui.activity.TrustedSharingActivity;
import com.vallavio.ui.activity.TrustedSharingActivity_MembersInjector;
import com.vallavio.ui.dialog.SelectFolderDialog;
import com.vallavio.ui.dialog.SelectFolderDialog_MembersInjector;
import com.vallavio.ui.export.SaveASTrustedSharingActivity;
import com.vallavio.ui.export.SaveASTrustedSharingActivity_MembersInjector;
import com.vallavio.ui.externalfiles.DecryptFileActivity;
import com.vallavio.ui.externalfiles.DecryptFileActivity_MembersInjector;
import com.vallavio.ui.login.LoginActivity2;
import com.vallavio.ui.login.LoginActivity2_MembersInjector;
import com.vallavio.ui.login.LoginComponent;
import com.vallavio.ui.login.LoginFragment;
import com.vallavio.ui.login.LoginFragment_MembersInjector;
import com.vallavio.ui.login.RegistrationFragment;
import com.vallavio.ui.login.RegistrationFragment_MembersInjector;
import com.vallavio.ui.login.ServerSetupFragment;
import com.vallavio.ui.login.ServerSetupFragment_MembersInjector;
import com.vallavio.ui.login.sso.SsoCheckerModule;
import com.vallavio.ui.login.sso.SsoCheckerModule_ProvideSsoCheckApiFactory;
import com.vallavio.ui.login.sso.SsoCheckerModule_ProvideSsoLoginCheckerFactory;
import com.vallavio.ui.login.sso.SsoLoginCheckHelper;
import com.vallavio.ui.login.sso.SsoLoginCheckHelper_Factory;
import com.vallavio.ui.login.sso.SsoLoginChecker;
import com.vallavio.ui.login.sso.SsoLoginCheckerImpl;
import com.vallavio.ui.login.sso.SsoLoginCheckerImpl_Factory;
import com.vallavio.ui.sidenavigation.NavigationDrawerComponent;
import com.vallavio.ui.sidenavigation.NavigationDrawerFragment;
import com.vallavio.ui.sidenavigation.NavigationDrawerFragment_MembersInjector;
import com.vallavio.ui.sidenavigation.NavigationDrawerModule;
import com.vallavio.ui.sidenavigation.NavigationDrawerModule_ProvideLoaderManagerFactory;
import com.vallavio.ui.sidenavigation.NavigationDrawerModule_ProvideViewRootFactory;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentityPopupAdapter;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentityPopupAdapter_Factory;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitchController;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitchControllerImpl;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitchControllerImpl_Factory;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitcherModule;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitcherModule_ProvideIdentitySwitcherControllerFactory;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitcherModule_ProvideIdentitySwitcherViewFactory;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitcherPresenter;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitcherPresenterImpl;
import com.vallavio.ui.sidenavigation.identityswitcher.IdentitySwitcherPresenterImpl_Factory;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationCloudProviderAdapter;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationCloudProviderAdapter_Factory;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListController;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListControllerImpl;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListControllerImpl_Factory;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListModule;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListModule_ProvideNavigationListControllerFactory;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListModule_ProvideNavigationListViewFactory;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListPresenter;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListPresenterImpl;
import com.vallavio.ui.sidenavigation.navigationlist.NavigationListPresenterImpl_Factory;
import com.vallavio.ui.targetselector.ChooseCopyDestinationActivity;
import com.vallavio.ui.targetselector.ChooseCopyDestinationActivity_MembersInjector;
import com.vallavio.ui.targetselector.ChooseDestinationCloudProviderFragment;
import com.vallavio.ui.targetselector.ChooseDestinationCloudProviderFragment_MembersInjector;
import com.vallavio.ui.targetselector.ChooseSaveToDestinationCloudProviderFragment;
import com.vallavio.ui.targetselector.ChooseSaveToDestinationCloudProviderFragment_MembersInjector;
import com.vallavio.ui.targetselector.TargetSelectorComponent;
import com.vallavio.ui.targetselector.TargetSelectorModule;
import com.vallavio.ui.targetselector.TargetSelectorModule_ProvideEventBusFactory;
import com.vallavio.util.di.ScreenBusModule;
import com.vallavio.util.di.ScreenBusModule_ProvideEventBusFactory;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

/**
 * Root component: each instance owns one set of scoped providers, so two components built from
 * separate builders would hold separate policy engines, ownership engines and storage objects.
 */
public final class DaggerGlobalComponent implements GlobalComponent {
  /**
   * Scoped, so every object that asks for a Context in this component gets the one the
   * GlobalModule returned on the first call.
   */
  private Provider<Context> provideApplicationContextProvider;
  /**
   * Left unscoped: it creates a new DaoPolicyService on each get(), but its only consumer is the
   * scoped DAO provider, so in practice it is called once per component.
   */
  private Provider<DaoPolicyService> daoPolicyServiceProvider;
  private Provider<OrganizationPolicyDao> provideOrganizationPolicyDaoProvider;
  private Provider<OrganizationPolicyParser> provideOrganizationPolicyParserProvider;
  /**
   * Unscoped factory for the concrete manager; it is reached only through the scoped provider
   * below, which keeps the manager a single instance.
   */
  private Provider<OrganizationPolicyManagerImpl> organizationPolicyManagerImplProvider;
  private Provider<OrganizationPolicyManager> provideOrganizationPolicyManagerProvider;
  /**
   * Unscoped factory for the concrete engine; the scoped engine provider below calls it at most
   * once.
   */
  private Provider<OrganizationPolicyEngineImpl> organizationPolicyEngineImplProvider;
  private Provider<OrganizationPolicyEngine> provideOrganizationPolicyEngineProvider;
  private Provider<IdentityService> provideIdentityServiceProvider;
  private Provider<LocalStorage> provideLocalStorageProvider;
  private Provider<Resources> provideApplicationResourcesProvider;
  /**
   * Unscoped factory for the concrete confirmation manager, wrapped by the scoped interface
   * provider so one instance is shared.
   */
  private Provider<UserConfirmationManagerImpl> userConfirmationManagerImplProvider;
  private Provider<UserConfirmationManager> provideUserConfirmationManagerProvider;
  /**
   * Unscoped factory for the concrete ownership engine, which the scoped provider below turns into
   * a single shared instance.
   */
  private Provider<OwnershipEngineImpl> ownershipEngineImplProvider;
  private Provider<OwnershipEngine> provideOwnershipEngineProvider;
  /**
   * Each injector field here is built once in initialize() and reused by the matching inject
   * method, so an injected object always receives the component's shared scoped instances.
   */
  private MembersInjector<FolderPolicyService> folderPolicyServiceMembersInjector;
  private MembersInjector<DownEncryptUploadOperation> downEncryptUploadOperationMembersInjector;
  private MembersInjector<PrepareUploadOperation> prepareUploadOperationMembersInjector;
  private MembersInjector<CreateFolderOperation> createFolderOperationMembersInjector;
  private MembersInjector<DecryptFileActivity> decryptFileActivityMembersInjector;
  private MembersInjector<ValidateTokenOperation> validateTokenOperationMembersInjector;
  private MembersInjector<UpdatePolicyOperation> updatePolicyOperationMembersInjector;
  private MembersInjector<ApplyPolicyOperation> applyPolicyOperationMembersInjector;
  private MembersInjector<AssociateOperation> associateOperationMembersInjector;
  private MembersInjector<CentralizedPinActivity> centralizedPinActivityMembersInjector;
  private MembersInjector<PinSettingsActivity> pinSettingsActivityMembersInjector;
  private MembersInjector<TrustedSharingActivity> trustedSharingActivityMembersInjector;
  private MembersInjector<SaveASTrustedSharingActivity> saveASTrustedSharingActivityMembersInjector;
  /**
   * Read only by the target-selector subcomponent. That subcomponent can only be created after the
   * constructor has run, so this provider being assigned last in initialize() does not matter.
   */
  private Provider<CloudFileService> provideCloudFileServiceProvider;

  /**
   * Only reached through Builder.build(), which has already checked or defaulted every module
   * before calling here.
   */
  private DaggerGlobalComponent(Builder builder) {
    // The assert is checked only when the JVM runs with assertions enabled; otherwise a null
    // builder fails on the first field read inside initialize().
    assert builder != null;
    initialize(builder);
  }

  /**
   * Starts a fresh builder; callers must set globalModule before build() or they get an
   * IllegalStateException.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters in this method: each provider is created from provider fields that must already
   * be assigned. Moving a line above one of its inputs would pass a null reference into that
   * factory. For example, the ownership engine impl needs the context, engine, identity, storage
   * and confirmation providers, so it has to come after all five.
   */
  private void initialize(final Builder builder) {

    // The context comes first because the DAO service, policy engine, identity service and
    // ownership engine all depend on it.
    this.provideApplicationContextProvider =
        ScopedProvider.create(
            GlobalModule_ProvideApplicationContextFactory.create(builder.globalModule));

    // Receives the scoped context provider, so every DaoPolicyService it creates sees the same
    // Context.
    this.daoPolicyServiceProvider =
        DaoPolicyService_Factory.create(this.provideApplicationContextProvider);

    // The DAO is scoped and gets the DaoPolicyService from the unscoped factory above; the first
    // get() creates one service and one DAO, and both are kept for the component's lifetime.
    this.provideOrganizationPolicyDaoProvider =
        ScopedProvider.create(
            OrganizationPolicyModule_ProvideOrganizationPolicyDaoFactory.create(
                builder.organizationPolicyModule, this.daoPolicyServiceProvider));

    // The parser factory takes no dependencies, and the module's provide method wraps the impl
    // factory's result; scoping keeps a single parser for all managers.
    this.provideOrganizationPolicyParserProvider =
        ScopedProvider.create(
            OrganizationPolicyModule_ProvideOrganizationPolicyParserFactory.create(
                builder.organizationPolicyModule,
                OrganizationPolicyParserImpl_Factory.create()));

    // The manager impl needs both the DAO and the parser, so these two scoped providers must be
    // created before this line.
    this.organizationPolicyManagerImplProvider =
        OrganizationPolicyManagerImpl_Factory.create(
            this.provideOrganizationPolicyDaoProvider,
            this.provideOrganizationPolicyParserProvider);

    // Exposed through the interface type; both organizationPolicyManager() and every injector that
    // lists this provider get the same manager object.
    this.provideOrganizationPolicyManagerProvider =
        ScopedProvider.create(
            OrganizationPolicyModule_ProvideOrganizationPolicyManagerFactory.create(
                builder.organizationPolicyModule,
                this.organizationPolicyManagerImplProvider));

    // The engine impl depends on the context and the already scoped manager, so the engine and the
    // operations that get the manager directly talk to one manager.
    this.organizationPolicyEngineImplProvider =
        OrganizationPolicyEngineImpl_Factory.create(
            this.provideApplicationContextProvider,
            this.provideOrganizationPolicyManagerProvider);

    // Scoped so that operations, pin activities and the public organizationPolicyEngine() accessor
    // all share one engine.
    this.provideOrganizationPolicyEngineProvider =
        ScopedProvider.create(
            OrganizationPolicyModule_ProvideOrganizationPolicyEngineFactory.create(
                builder.organizationPolicyModule,
                this.organizationPolicyEngineImplProvider));

    // The identity service uses the global context; it feeds the ownership engine, the folder
    // policy service and the upload preparation operation.
    this.provideIdentityServiceProvider =
        ScopedProvider.create(
            GlobalModule_ProvideIdentityServiceFactory.create(
                builder.globalModule, this.provideApplicationContextProvider));

    // The local storage factory takes only the module; the ownership engine, the server setup
    // fragment and the identity switch controller all share this one instance.
    this.provideLocalStorageProvider =
        ScopedProvider.create(
            GlobalModule_ProvideLocalStorageFactory.create(builder.globalModule));

    // Application resources are the only input of the user confirmation manager below.
    this.provideApplicationResourcesProvider =
        ScopedProvider.create(
            GlobalModule_ProvideApplicationResourcesFactory.create(builder.globalModule));

    // Built from the scoped resources provider, so each confirmation manager impl created here
    // reads the same Resources.
    this.userConfirmationManagerImplProvider =
        UserConfirmationManagerImpl_Factory.create(this.provideApplicationResourcesProvider);

    // Scoped, so the decrypt activity, main activity, save-as activity and ownership engine all
    // share one confirmation manager.
    this.provideUserConfirmationManagerProvider =
        ScopedProvider.create(
            OwnershipEngineModule_ProvideUserConfirmationManagerFactory.create(
                builder.ownershipEngineModule, this.userConfirmationManagerImplProvider));

    // The widest node in the graph: it needs five providers, which is why the block above has to
    // finish before this line.
    this.ownershipEngineImplProvider =
        OwnershipEngineImpl_Factory.create(
            this.provideApplicationContextProvider,
            this.provideOrganizationPolicyEngineProvider,
            this.provideIdentityServiceProvider,
            this.provideLocalStorageProvider,
            this.provideUserConfirmationManagerProvider);

    // Scoped ownership engine. It is injected into folder service, uploads, folder creation, main
    // activity and save-as sharing, and all of them see the same object.
    this.provideOwnershipEngineProvider =
        ScopedProvider.create(
            OwnershipEngineModule_ProvideOwnershipEngineFactory.create(
                builder.ownershipEngineModule, this.ownershipEngineImplProvider));

    // MembersInjectors.noOp() is passed as the supertype injector, so nothing is injected for a
    // superclass before this class's own fields get the ownership engine and identity service.
    this.folderPolicyServiceMembersInjector =
        FolderPolicyService_MembersInjector.create(
            MembersInjectors.noOp(),
            this.provideOwnershipEngineProvider,
            this.provideIdentityServiceProvider);

    this.downEncryptUploadOperationMembersInjector =
        DownEncryptUploadOperation_MembersInjector.create(
            MembersInjectors.noOp(), this.provideOwnershipEngineProvider);

    // Unlike the other injectors, this factory takes no supertype injector argument, only the
    // ownership engine and identity service providers.
    this.prepareUploadOperationMembersInjector =
        PrepareUploadOperation_MembersInjector.create(
            this.provideOwnershipEngineProvider, this.provideIdentityServiceProvider);

    this.createFolderOperationMembersInjector =
        CreateFolderOperation_MembersInjector.create(
            MembersInjectors.noOp(), this.provideOwnershipEngineProvider);

    // The decrypt activity gets both the confirmation manager and the policy manager, which lets
    // it prompt the user and read policy from the same shared objects as the rest of the app.
    this.decryptFileActivityMembersInjector =
        DecryptFileActivity_MembersInjector.create(
            MembersInjectors.noOp(),
            this.provideUserConfirmationManagerProvider,
            this.provideOrganizationPolicyManagerProvider);

    // Token validation receives the manager and the engine. Because both are scoped, it works with
    // the same policy state that the engine reads through its own manager reference.
    this.validateTokenOperationMembersInjector =
        ValidateTokenOperation_MembersInjector.create(
            MembersInjectors.noOp(),
            this.provideOrganizationPolicyManagerProvider,
            this.provideOrganizationPolicyEngineProvider);

    // Policy updates get only the manager; the engine reads through that same scoped manager.
    this.updatePolicyOperationMembersInjector =
        UpdatePolicyOperation_MembersInjector.create(
            MembersInjectors.noOp(),
            this.provideOrganizationPolicyManagerProvider);

    this.applyPolicyOperationMembersInjector =
        ApplyPolicyOperation_MembersInjector.create(
            MembersInjectors.noOp(),
            this.provideOrganizationPolicyEngineProvider);

    this.associateOperationMembersInjector =
        AssociateOperation_MembersInjector.create(
            MembersInjectors.noOp(),
            this.provideOrganizationPolicyManagerProvider,
            this.provideOrganizationPolicyEngineProvider);

    // Both pin screens receive only the scoped policy engine.
    this.centralizedPinActivityMembersInjector =
        CentralizedPinActivity_MembersInjector.create(
            MembersInjectors.noOp(),
            this.provideOrganizationPolicyEngineProvider);

    this.pinSettingsActivityMembersInjector =
        PinSettingsActivity_MembersInjector.create(
            MembersInjectors.noOp(),
            this.provideOrganizationPolicyEngineProvider);

    this.trustedSharingActivityMembersInjector =
        TrustedSharingActivity_MembersInjector.create(
            MembersInjectors.noOp(),
            this.provideOrganizationPolicyManagerProvider);

    // Save-as sharing gets the ownership engine and the confirmation manager, the same pair the
    // main activity receives.
    this.saveASTrustedSharingActivityMembersInjector =
        SaveASTrustedSharingActivity_MembersInjector.create(
            MembersInjectors.noOp(),
            this.provideOwnershipEngineProvider,
            this.provideUserConfirmationManagerProvider);

    // Assigned last because nothing else in this component depends on it.
    this.provideCloudFileServiceProvider =
        ScopedProvider.create(
            GlobalModule_ProvideCloudFileServiceFactory.create(builder.globalModule));
  }

  /**
   * Fills the service's injected fields in place and returns the same reference, so a caller can
   * write field = component.inject(this) or ignore the result.
   */
  @Override
  public FolderPolicyService inject(FolderPolicyService object) {
    folderPolicyServiceMembersInjector.injectMembers(object);
    return object;
  }

  @Override
  public DownEncryptUploadOperation inject(DownEncryptUploadOperation object) {
    downEncryptUploadOperationMembersInjector.injectMembers(object);
    return object;
  }

  @Override
  public PrepareUploadOperation inject(PrepareUploadOperation object) {
    prepareUploadOperationMembersInjector.injectMembers(object);
    return object;
  }

  @Override
  public CreateFolderOperation inject(CreateFolderOperation object) {
    createFolderOperationMembersInjector.injectMembers(object);
    return object;
  }

  /**
   * Injection must happen before the activity reads its confirmation or policy manager fields,
   * because those fields are set only by this call.
   */
  @Override
  public DecryptFileActivity inject(DecryptFileActivity object) {
    decryptFileActivityMembersInjector.injectMembers(object);
    return object;
  }

  @Override
  public ValidateTokenOperation inject(ValidateTokenOperation object) {
    validateTokenOperationMembersInjector.injectMembers(object);
    return object;
  }

  @Override
  public UpdatePolicyOperation inject(UpdatePolicyOperation object) {
    updatePolicyOperationMembersInjector.injectMembers(object);
    return object;
  }

  @Override
  public ApplyPolicyOperation inject(ApplyPolicyOperation object) {
    applyPolicyOperationMembersInjector.injectMembers(object);
    return object;
  }

  @Override
  public AssociateOperation inject(AssociateOperation object) {
    associateOperationMembersInjector.injectMembers(object);
    return object;
  }

  @Override
  public CentralizedPinActivity inject(CentralizedPinActivity object) {
    centralizedPinActivityMembersInjector.injectMembers(object);
    return object;
  }

  @Override
  public PinSettingsActivity inject(PinSettingsActivity object) {
    pinSettingsActivityMembersInjector.injectMembers(object);
    return object;
  }

  @Override
  public TrustedSharingActivity inject(TrustedSharingActivity object) {
    trustedSharingActivityMembersInjector.injectMembers(object);
    return object;
  }

  @Override
  public SaveASTrustedSharingActivity inject(SaveASTrustedSharingActivity object) {
    saveASTrustedSharingActivityMembersInjector.injectMembers(object);
    return object;
  }

  /**
   * Returns the single scoped engine; repeated calls give the same object that the operations and
   * pin activities received.
   */
  @Override
  public OrganizationPolicyEngine organizationPolicyEngine() {
    return provideOrganizationPolicyEngineProvider.get();
  }

  /**
   * Returns the scoped manager shared with the DAO-backed engine and the injected operations.
   */
  @Override
  public OrganizationPolicyManager organizationPolicyManager() {
    return provideOrganizationPolicyManagerProvider.get();
  }

  /**
   * Each call makes a new login subcomponent with its own event bus, so screens that must talk
   * over one bus have to be injected from the same returned instance.
   */
  @Override
  public LoginComponent plusLogin() {
    return new LoginComponentImpl();
  }

  /**
   * This overload takes a module and builds the main-activity subcomponent. The no-argument
   * overload below builds the target selector instead, so the argument list alone picks the result
   * type.
   */
  @Override
  public MainActivityComponent plusDestinationSelector(MainActivityModule mainActivityModule) {
    return new MainActivityComponentImpl(mainActivityModule);
  }

  /**
   * Every call makes a new target-selector subcomponent with its own event bus, while the cloud
   * file service stays shared from this component.
   */
  @Override
  public TargetSelectorComponent plusDestinationSelector() {
    return new TargetSelectorComponentImpl();
  }

  /**
   * Holds the three modules until build(); only globalModule has a public setter, so the other two
   * are always the default instances created in build().
   */
  public static final class Builder {
    private GlobalModule globalModule;
    private OrganizationPolicyModule organizationPolicyModule;
    private OwnershipEngineModule ownershipEngineModule;

    private Builder() {
    }

    /**
     * Checks the required module, fills in defaults and then constructs the component; calling
     * build() twice gives two independent components that share the same module objects.
     */
    public GlobalComponent build() {
      // GlobalModule has no default because it supplies the context, resources, identity, storage
      // and cloud service; building without it fails here rather than at first use.
      if (globalModule == null) {
        throw new IllegalStateException("globalModule must be set");
      }
      // Filled in with a default instance, so the later create calls always receive a non-null
      // module.
      if (organizationPolicyModule == null) {
        this.organizationPolicyModule = new OrganizationPolicyModule();
      }
      if (ownershipEngineModule == null) {
        this.ownershipEngineModule = new OwnershipEngineModule();
      }
      return new DaggerGlobalComponent(this);
    }

    /**
     * Rejects null right away with the parameter name as the message, so a null module is caught
     * where it is set, not later in build().
     */
    public Builder globalModule(GlobalModule globalModule) {
      if (globalModule == null) {
        throw new NullPointerException("globalModule");
      }
      this.globalModule = globalModule;
      return this;
    }
  }

  /**
   * Login subcomponent: its modules are created internally, and each instance has its own scoped
   * bus and SSO checker while it borrows storage and the policy and ownership providers from the
   * enclosing component.
   */
  private final class LoginComponentImpl implements LoginComponent {
    /**
     * Created in the constructor, not passed in, so callers cannot supply a different bus
     * configuration through plusLogin().
     */
    private final ScreenBusModule screenBusModule;

    private Provider<EventBus> provideEventBusProvider;

    private MembersInjector<LoginActivity2> loginActivity2MembersInjector;

    /**
     * Scoped per login component, so one SSO check API object serves every checker built here.
     */
    private Provider<SsoLoginChecker.SsoCheckApi> provideSsoCheckApiProvider;

    private Provider<SsoLoginCheckerImpl> ssoLoginCheckerImplProvider;

    private Provider<SsoLoginChecker> provideSsoLoginCheckerProvider;

    /**
     * Unscoped: each fragment injection gets a new helper, but all helpers wrap the one scoped
     * SsoLoginChecker.
     */
    private Provider<SsoLoginCheckHelper> ssoLoginCheckHelperProvider;

    private MembersInjector<LoginFragment> loginFragmentMembersInjector;

    private MembersInjector<RegistrationFragment> registrationFragmentMembersInjector;

    private MembersInjector<ServerSetupFragment> serverSetupFragmentMembersInjector;

    private MembersInjector<FolderPolicyService> folderPolicyServiceMembersInjector;

    private MembersInjector<DownEncryptUploadOperation> downEncryptUploadOperationMembersInjector;

    private MembersInjector<PrepareUploadOperation> prepareUploadOperationMembersInjector;

    private MembersInjector<CreateFolderOperation> createFolderOperationMembersInjector;

    private MembersInjector<DecryptFileActivity> decryptFileActivityMembersInjector;

    private MembersInjector<ValidateTokenOperation> validateTokenOperationMembersInjector;

    private MembersInjector<UpdatePolicyOperation> updatePolicyOperationMembersInjector;

    private MembersInjector<ApplyPolicyOperation> applyPolicyOperationMembersInjector;

    private MembersInjector<AssociateOperation> associateOperationMembersInjector;

    private MembersInjector<CentralizedPinActivity> centralizedPinActivityMembersInjector;

    private MembersInjector<PinSettingsActivity> pinSettingsActivityMembersInjector;

    private MembersInjector<TrustedSharingActivity> trustedSharingActivityMembersInjector;

    private MembersInjector<SaveASTrustedSharingActivity> saveASTrustedSharingActivityMembersInjector;

    private final SsoCheckerModule ssoCheckerModule;

    /**
     * The modules have to exist before initialize() runs, because the first provider reads
     * screenBusModule.
     */
    private LoginComponentImpl() {
      this.screenBusModule = new ScreenBusModule();
      this.ssoCheckerModule = new SsoCheckerModule();
      initialize();
    }

    /**
     * Same ordering rule as the root initialize: the bus and the SSO API come before the checker
     * impl that consumes them, and the checker before the helper.
     */
    private void initialize() {

      // One EventBus per login component instance; the activity and both auth fragments injected
      // from this instance post to and receive from that bus.
      this.provideEventBusProvider =
          ScopedProvider.create(
              ScreenBusModule_ProvideEventBusFactory.create(this.screenBusModule));

      // The login activity receives only the shared bus.
      this.loginActivity2MembersInjector =
          LoginActivity2_MembersInjector.create(
              MembersInjectors.noOp(), this.provideEventBusProvider);

      this.provideSsoCheckApiProvider =
          ScopedProvider.create(
              SsoCheckerModule_ProvideSsoCheckApiFactory.create(ssoCheckerModule));

      // The checker impl gets both the SSO API and the login bus, so results of SSO checks can
      // travel on the same bus the activity and fragments use.
      this.ssoLoginCheckerImplProvider =
          SsoLoginCheckerImpl_Factory.create(
              this.provideSsoCheckApiProvider, this.provideEventBusProvider);

      // Scoped: the first helper request creates the checker, and later helpers reuse it.
      this.provideSsoLoginCheckerProvider =
          ScopedProvider.create(
              SsoCheckerModule_ProvideSsoLoginCheckerFactory.create(
                  ssoCheckerModule, this.ssoLoginCheckerImplProvider));

      this.ssoLoginCheckHelperProvider =
          SsoLoginCheckHelper_Factory.create(this.provideSsoLoginCheckerProvider);

      // Login and registration fragments are wired identically: the shared bus plus a fresh SSO
      // helper each time they are injected.
      this.loginFragmentMembersInjector =
          LoginFragment_MembersInjector.create(
              MembersInjectors.noOp(),
              this.provideEventBusProvider,
              this.ssoLoginCheckHelperProvider);

      this.registrationFragmentMembersInjector =
          RegistrationFragment_MembersInjector.create(
              MembersInjectors.noOp(),
              this.provideEventBusProvider,
              this.ssoLoginCheckHelperProvider);

      // Server setup gets the root component's local storage, the same instance the ownership
      // engine and identity switcher use.
      this.serverSetupFragmentMembersInjector =
          ServerSetupFragment_MembersInjector.create(
              MembersInjectors.noOp(), DaggerGlobalComponent.this.provideLocalStorageProvider);

      // Injectors for the root component's target types, built from the root's scoped providers,
      // so objects injected through them get exactly the same singletons as through the root
      // methods.
      this.folderPolicyServiceMembersInjector =
          FolderPolicyService_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOwnershipEngineProvider,
              DaggerGlobalComponent.this.provideIdentityServiceProvider);

      this.downEncryptUploadOperationMembersInjector =
          DownEncryptUploadOperation_MembersInjector.create(
              MembersInjectors.noOp(), DaggerGlobalComponent.this.provideOwnershipEngineProvider);

      this.prepareUploadOperationMembersInjector =
          PrepareUploadOperation_MembersInjector.create(
              DaggerGlobalComponent.this.provideOwnershipEngineProvider, DaggerGlobalComponent.this.provideIdentityServiceProvider);

      this.createFolderOperationMembersInjector =
          CreateFolderOperation_MembersInjector.create(
              MembersInjectors.noOp(), DaggerGlobalComponent.this.provideOwnershipEngineProvider);

      this.decryptFileActivityMembersInjector =
          DecryptFileActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideUserConfirmationManagerProvider,
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider);

      this.validateTokenOperationMembersInjector =
          ValidateTokenOperation_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider,
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.updatePolicyOperationMembersInjector =
          UpdatePolicyOperation_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider);

      this.applyPolicyOperationMembersInjector =
          ApplyPolicyOperation_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.associateOperationMembersInjector =
          AssociateOperation_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider,
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.centralizedPinActivityMembersInjector =
          CentralizedPinActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.pinSettingsActivityMembersInjector =
          PinSettingsActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.trustedSharingActivityMembersInjector =
          TrustedSharingActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider);

      this.saveASTrustedSharingActivityMembersInjector =
          SaveASTrustedSharingActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOwnershipEngineProvider,
              DaggerGlobalComponent.this.provideUserConfirmationManagerProvider);
    }

    /**
     * Fills the activity's fields in place and returns it, the same as the root inject methods.
     */
    @Override
    public LoginActivity2 inject(LoginActivity2 activity) {
      loginActivity2MembersInjector.injectMembers(activity);
      return activity;
    }

    @Override
    public LoginFragment inject(LoginFragment f) {
      loginFragmentMembersInjector.injectMembers(f);
      return f;
    }

    @Override
    public RegistrationFragment inject(RegistrationFragment f) {
      registrationFragmentMembersInjector.injectMembers(f);
      return f;
    }

    /**
     * Only this fragment draws on the root's local storage; the other login targets use the
     * subcomponent's own bus and helper.
     */
    @Override
    public ServerSetupFragment inject(ServerSetupFragment f) {
      serverSetupFragmentMembersInjector.injectMembers(f);
      return f;
    }
  }

  /**
   * Main-activity subcomponent: it keeps the caller's module, exposes a screen-wide bus and an
   * activity context, and can create navigation drawer subcomponents that use both.
   */
  private final class MainActivityComponentImpl implements MainActivityComponent {
    private final MainActivityModule mainActivityModule;

    /**
     * Scoped per instance, so MainActivity and every drawer created through plus() share one
     * screen-wide bus.
     */
    private Provider<EventBus> provideScreenWideBusProvider;

    private MembersInjector<MainActivity> mainActivityMembersInjector;

    /**
     * Scoped activity-level context, used by the drawer's controllers, presenters and adapters
     * instead of the global application context.
     */
    private Provider<Context> provideContextProvider;

    private MembersInjector<FolderPolicyService> folderPolicyServiceMembersInjector;

    private MembersInjector<DownEncryptUploadOperation> downEncryptUploadOperationMembersInjector;

    private MembersInjector<PrepareUploadOperation> prepareUploadOperationMembersInjector;

    private MembersInjector<CreateFolderOperation> createFolderOperationMembersInjector;

    private MembersInjector<DecryptFileActivity> decryptFileActivityMembersInjector;

    private MembersInjector<ValidateTokenOperation> validateTokenOperationMembersInjector;

    private MembersInjector<UpdatePolicyOperation> updatePolicyOperationMembersInjector;

    private MembersInjector<ApplyPolicyOperation> applyPolicyOperationMembersInjector;

    private MembersInjector<AssociateOperation> associateOperationMembersInjector;

    private MembersInjector<CentralizedPinActivity> centralizedPinActivityMembersInjector;

    private MembersInjector<PinSettingsActivity> pinSettingsActivityMembersInjector;

    private MembersInjector<TrustedSharingActivity> trustedSharingActivityMembersInjector;

    private MembersInjector<SaveASTrustedSharingActivity> saveASTrustedSharingActivityMembersInjector;

    /**
     * Throws a bare NullPointerException on a null module, before initialize() can read it.
     */
    private MainActivityComponentImpl(MainActivityModule mainActivityModule) {
      if (mainActivityModule == null) {
        throw new NullPointerException();
      }
      this.mainActivityModule = mainActivityModule;
      initialize();
    }

    /**
     * The bus must come before the main activity injector, which takes it as its last provider.
     */
    private void initialize() {

      this.provideScreenWideBusProvider =
          ScopedProvider.create(
              MainActivityModule_ProvideScreenWideBusFactory.create(mainActivityModule));

      // MainActivity gets the root's ownership engine and confirmation manager alongside this
      // component's screen-wide bus.
      this.mainActivityMembersInjector =
          MainActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOwnershipEngineProvider,
              DaggerGlobalComponent.this.provideUserConfirmationManagerProvider,
              this.provideScreenWideBusProvider);

      // Created after the activity injector because MainActivity does not take it; only the nested
      // drawer component reads it.
      this.provideContextProvider =
          ScopedProvider.create(
              MainActivityModule_ProvideContextFactory.create(mainActivityModule));

      // The root's target types are wired again here with the root's scoped providers, so their
      // injected values match the root's.
      this.folderPolicyServiceMembersInjector =
          FolderPolicyService_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOwnershipEngineProvider,
              DaggerGlobalComponent.this.provideIdentityServiceProvider);

      this.downEncryptUploadOperationMembersInjector =
          DownEncryptUploadOperation_MembersInjector.create(
              MembersInjectors.noOp(), DaggerGlobalComponent.this.provideOwnershipEngineProvider);

      this.prepareUploadOperationMembersInjector =
          PrepareUploadOperation_MembersInjector.create(
              DaggerGlobalComponent.this.provideOwnershipEngineProvider, DaggerGlobalComponent.this.provideIdentityServiceProvider);

      this.createFolderOperationMembersInjector =
          CreateFolderOperation_MembersInjector.create(
              MembersInjectors.noOp(), DaggerGlobalComponent.this.provideOwnershipEngineProvider);

      this.decryptFileActivityMembersInjector =
          DecryptFileActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideUserConfirmationManagerProvider,
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider);

      this.validateTokenOperationMembersInjector =
          ValidateTokenOperation_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider,
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.updatePolicyOperationMembersInjector =
          UpdatePolicyOperation_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider);

      this.applyPolicyOperationMembersInjector =
          ApplyPolicyOperation_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.associateOperationMembersInjector =
          AssociateOperation_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider,
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.centralizedPinActivityMembersInjector =
          CentralizedPinActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.pinSettingsActivityMembersInjector =
          PinSettingsActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.trustedSharingActivityMembersInjector =
          TrustedSharingActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider);

      this.saveASTrustedSharingActivityMembersInjector =
          SaveASTrustedSharingActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOwnershipEngineProvider,
              DaggerGlobalComponent.this.provideUserConfirmationManagerProvider);
    }

    /**
     * The only inject method of this subcomponent fills MainActivity's fields in place and returns
     * it.
     */
    @Override
    public MainActivity inject(MainActivity object) {
      mainActivityMembersInjector.injectMembers(object);
      return object;
    }

    /**
     * Each call builds a new drawer component whose providers are scoped to that instance but
     * share this activity component's context and bus.
     */
    @Override
    public NavigationDrawerComponent plus(NavigationDrawerModule navigationDrawerModule) {
      return new NavigationDrawerComponentImpl(navigationDrawerModule);
    }

    /**
     * Drawer subcomponent nested in the main one: it reads the root's storage and the activity's
     * context and bus through the two enclosing instances. It builds an identity switcher and a
     * navigation list, each split into a controller and a presenter.
     */
    private final class NavigationDrawerComponentImpl implements NavigationDrawerComponent {
      private final NavigationDrawerModule navigationDrawerModule;

      /**
       * Scoped per drawer component, so the identity switch controller always gets the same
       * LoaderManager.
       */
      private Provider<LoaderManager> provideLoaderManagerProvider;

      private Provider<IdentitySwitchControllerImpl> identitySwitchControllerImplProvider;

      private Provider<IdentitySwitchController> provideIdentitySwitcherControllerProvider;

      private Provider<View> provideViewRootProvider;

      private Provider<IdentityPopupAdapter> identityPopupAdapterProvider;

      private Provider<IdentitySwitcherPresenterImpl> identitySwitcherPresenterImplProvider;

      private Provider<IdentitySwitcherPresenter> provideIdentitySwitcherViewProvider;

      /**
       * Created in the constructor, like the identity switcher module, so neither can be supplied
       * by the caller.
       */
      private final NavigationListModule navigationListModule;

      private Provider<NavigationListControllerImpl> navigationListControllerImplProvider;

      private Provider<NavigationListController> provideNavigationListControllerProvider;

      private Provider<NavigationCloudProviderAdapter> navigationCloudProviderAdapterProvider;

      private Provider<NavigationListPresenterImpl> navigationListPresenterImplProvider;

      private Provider<NavigationListPresenter> provideNavigationListViewProvider;

      private MembersInjector<NavigationDrawerFragment> navigationDrawerFragmentMembersInjector;

      private MembersInjector<MainActivity> mainActivityMembersInjector;

      private MembersInjector<FolderPolicyService> folderPolicyServiceMembersInjector;

      private MembersInjector<DownEncryptUploadOperation> downEncryptUploadOperationMembersInjector;

      private MembersInjector<PrepareUploadOperation> prepareUploadOperationMembersInjector;

      private MembersInjector<CreateFolderOperation> createFolderOperationMembersInjector;

      private MembersInjector<DecryptFileActivity> decryptFileActivityMembersInjector;

      private MembersInjector<ValidateTokenOperation> validateTokenOperationMembersInjector;

      private MembersInjector<UpdatePolicyOperation> updatePolicyOperationMembersInjector;

      private MembersInjector<ApplyPolicyOperation> applyPolicyOperationMembersInjector;

      private MembersInjector<AssociateOperation> associateOperationMembersInjector;

      private MembersInjector<CentralizedPinActivity> centralizedPinActivityMembersInjector;

      private MembersInjector<PinSettingsActivity> pinSettingsActivityMembersInjector;

      private MembersInjector<TrustedSharingActivity> trustedSharingActivityMembersInjector;

      private MembersInjector<SaveASTrustedSharingActivity> saveASTrustedSharingActivityMembersInjector;

      /**
       * Also created in the constructor, not passed in through plus().
       */
      private final IdentitySwitcherModule identitySwitcherModule;

      /**
       * Rejects a null drawer module with a bare NullPointerException; the two internal modules
       * are created before initialize() reads them.
       */
      private NavigationDrawerComponentImpl(NavigationDrawerModule navigationDrawerModule) {
        if (navigationDrawerModule == null) {
          throw new NullPointerException();
        }
        this.navigationDrawerModule = navigationDrawerModule;
        this.navigationListModule = new NavigationListModule();
        this.identitySwitcherModule = new IdentitySwitcherModule();
        initialize();
      }

      /**
       * Builds the identity switcher chain first, then the navigation list chain, then the
       * fragment injector that needs both. The LoaderManager and view root providers must come
       * before the controller and presenters that use them.
       */
      private void initialize() {

        // LoaderManager comes from the caller's drawer module, so it belongs to whatever host the
        // module was created for.
        this.provideLoaderManagerProvider =
            ScopedProvider.create(
                NavigationDrawerModule_ProvideLoaderManagerFactory.create(navigationDrawerModule));

        // The identity controller combines the root's storage, this drawer's LoaderManager and the
        // activity's context and bus; the qualified this expressions pick the enclosing instances'
        // fields.
        this.identitySwitchControllerImplProvider =
            IdentitySwitchControllerImpl_Factory.create(
                DaggerGlobalComponent.this.provideLocalStorageProvider,
                this.provideLoaderManagerProvider,
                DaggerGlobalComponent.MainActivityComponentImpl.this.provideContextProvider,
                DaggerGlobalComponent.MainActivityComponentImpl.this.provideScreenWideBusProvider);

        // Not wrapped in ScopedProvider: each get() creates a new IdentitySwitchControllerImpl,
        // unlike the navigation list controller below, which is kept once per drawer component.
        this.provideIdentitySwitcherControllerProvider =
            IdentitySwitcherModule_ProvideIdentitySwitcherControllerFactory.create(
                identitySwitcherModule, this.identitySwitchControllerImplProvider);

        // Scoped view root, so both presenters built here attach to the same root view.
        this.provideViewRootProvider =
            ScopedProvider.create(
                NavigationDrawerModule_ProvideViewRootFactory.create(navigationDrawerModule));

        // Unscoped adapter factory with no supertype injection; each identity presenter created
        // gets its own adapter.
        this.identityPopupAdapterProvider =
            IdentityPopupAdapter_Factory.create(
                MembersInjectors.noOp(), DaggerGlobalComponent.MainActivityComponentImpl.this.provideContextProvider);

        // The presenter needs the view root, the activity context, the screen-wide bus and a popup
        // adapter; since the adapter provider is unscoped, each presenter gets a fresh one.
        this.identitySwitcherPresenterImplProvider =
            IdentitySwitcherPresenterImpl_Factory.create(
                this.provideViewRootProvider,
                DaggerGlobalComponent.MainActivityComponentImpl.this.provideContextProvider,
                DaggerGlobalComponent.MainActivityComponentImpl.this.provideScreenWideBusProvider,
                this.identityPopupAdapterProvider);

        // Like the identity controller, this is not scoped, so each fragment injection gets a new
        // identity presenter and a new adapter behind it.
        this.provideIdentitySwitcherViewProvider =
            IdentitySwitcherModule_ProvideIdentitySwitcherViewFactory.create(
                identitySwitcherModule, this.identitySwitcherPresenterImplProvider);

        // The list controller uses only the activity context and the screen-wide bus.
        this.navigationListControllerImplProvider =
            NavigationListControllerImpl_Factory.create(
                DaggerGlobalComponent.MainActivityComponentImpl.this.provideContextProvider,
                DaggerGlobalComponent.MainActivityComponentImpl.this.provideScreenWideBusProvider);

        // Scoped: the first get() creates one NavigationListControllerImpl, and later injections
        // from this drawer component reuse it.
        this.provideNavigationListControllerProvider =
            ScopedProvider.create(
                NavigationListModule_ProvideNavigationListControllerFactory.create(
                    navigationListModule, this.navigationListControllerImplProvider));

        // The cloud provider adapter takes the context and bus, with no supertype injection.
        this.navigationCloudProviderAdapterProvider =
            NavigationCloudProviderAdapter_Factory.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.MainActivityComponentImpl.this.provideContextProvider,
                DaggerGlobalComponent.MainActivityComponentImpl.this.provideScreenWideBusProvider);

        // The list presenter is built from the context, the shared view root, the bus and an
        // adapter from the unscoped factory above.
        this.navigationListPresenterImplProvider =
            NavigationListPresenterImpl_Factory.create(
                DaggerGlobalComponent.MainActivityComponentImpl.this.provideContextProvider,
                this.provideViewRootProvider,
                DaggerGlobalComponent.MainActivityComponentImpl.this.provideScreenWideBusProvider,
                this.navigationCloudProviderAdapterProvider);

        // Scoped, so one list presenter, and so one adapter, serves each drawer component
        // instance.
        this.provideNavigationListViewProvider =
            ScopedProvider.create(
                NavigationListModule_ProvideNavigationListViewFactory.create(
                    navigationListModule, this.navigationListPresenterImplProvider));

        // The fragment receives both controller and presenter pairs plus the activity's bus, so
        // the drawer and MainActivity can exchange events over the one screen-wide bus.
        this.navigationDrawerFragmentMembersInjector =
            NavigationDrawerFragment_MembersInjector.create(
                MembersInjectors.noOp(),
                this.provideIdentitySwitcherControllerProvider,
                this.provideIdentitySwitcherViewProvider,
                this.provideNavigationListControllerProvider,
                this.provideNavigationListViewProvider,
                DaggerGlobalComponent.MainActivityComponentImpl.this.provideScreenWideBusProvider);

        // Uses the enclosing activity component's bus provider, so it matches the MainActivity
        // wiring in the parent subcomponent.
        this.mainActivityMembersInjector =
            MainActivity_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideOwnershipEngineProvider,
                DaggerGlobalComponent.this.provideUserConfirmationManagerProvider,
                DaggerGlobalComponent.MainActivityComponentImpl.this.provideScreenWideBusProvider);

        // The root's target types are wired here once more with the root's scoped providers.
        this.folderPolicyServiceMembersInjector =
            FolderPolicyService_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideOwnershipEngineProvider,
                DaggerGlobalComponent.this.provideIdentityServiceProvider);

        this.downEncryptUploadOperationMembersInjector =
            DownEncryptUploadOperation_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideOwnershipEngineProvider);

        this.prepareUploadOperationMembersInjector =
            PrepareUploadOperation_MembersInjector.create(
                DaggerGlobalComponent.this.provideOwnershipEngineProvider,
                DaggerGlobalComponent.this.provideIdentityServiceProvider);

        this.createFolderOperationMembersInjector =
            CreateFolderOperation_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideOwnershipEngineProvider);

        this.decryptFileActivityMembersInjector =
            DecryptFileActivity_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideUserConfirmationManagerProvider,
                DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider);

        this.validateTokenOperationMembersInjector =
            ValidateTokenOperation_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider,
                DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

        this.updatePolicyOperationMembersInjector =
            UpdatePolicyOperation_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider);

        this.applyPolicyOperationMembersInjector =
            ApplyPolicyOperation_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

        this.associateOperationMembersInjector =
            AssociateOperation_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider,
                DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

        this.centralizedPinActivityMembersInjector =
            CentralizedPinActivity_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

        this.pinSettingsActivityMembersInjector =
            PinSettingsActivity_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

        this.trustedSharingActivityMembersInjector =
            TrustedSharingActivity_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider);

        this.saveASTrustedSharingActivityMembersInjector =
            SaveASTrustedSharingActivity_MembersInjector.create(
                MembersInjectors.noOp(),
                DaggerGlobalComponent.this.provideOwnershipEngineProvider,
                DaggerGlobalComponent.this.provideUserConfirmationManagerProvider);
      }

      /**
       * Fills the drawer fragment's fields and returns it. A second injection from the same drawer
       * component gets the same list controller and presenter but a new identity controller and
       * presenter.
       */
      @Override
      public NavigationDrawerFragment inject(NavigationDrawerFragment object) {
        navigationDrawerFragmentMembersInjector.injectMembers(object);
        return object;
      }
    }
  }

  /**
   * Target-selector subcomponent: it creates its own module and one scoped event bus, and pairs
   * that bus with the root's cloud file service for the destination-picking screens.
   */
  private final class TargetSelectorComponentImpl implements TargetSelectorComponent {
    private final TargetSelectorModule targetSelectorModule;

    /**
     * One bus per selector instance, shared by the copy-destination activity, both destination
     * fragments and the folder dialog injected from it.
     */
    private Provider<EventBus> provideEventBusProvider;

    private MembersInjector<ChooseCopyDestinationActivity> chooseCopyDestinationActivityMembersInjector;

    private MembersInjector<ChooseDestinationCloudProviderFragment> chooseDestinationCloudProviderFragmentMembersInjector;

    private MembersInjector<SelectFolderDialog> selectFolderDialogMembersInjector;

    private MembersInjector<ChooseSaveToDestinationCloudProviderFragment> chooseSaveToDestinationCloudProviderFragmentMembersInjector;

    private MembersInjector<FolderPolicyService> folderPolicyServiceMembersInjector;

    private MembersInjector<DownEncryptUploadOperation> downEncryptUploadOperationMembersInjector;

    private MembersInjector<PrepareUploadOperation> prepareUploadOperationMembersInjector;

    private MembersInjector<CreateFolderOperation> createFolderOperationMembersInjector;

    private MembersInjector<DecryptFileActivity> decryptFileActivityMembersInjector;

    private MembersInjector<ValidateTokenOperation> validateTokenOperationMembersInjector;

    private MembersInjector<UpdatePolicyOperation> updatePolicyOperationMembersInjector;

    private MembersInjector<ApplyPolicyOperation> applyPolicyOperationMembersInjector;

    private MembersInjector<AssociateOperation> associateOperationMembersInjector;

    private MembersInjector<CentralizedPinActivity> centralizedPinActivityMembersInjector;

    private MembersInjector<PinSettingsActivity> pinSettingsActivityMembersInjector;

    private MembersInjector<TrustedSharingActivity> trustedSharingActivityMembersInjector;

    private MembersInjector<SaveASTrustedSharingActivity> saveASTrustedSharingActivityMembersInjector;

    /**
     * The module is created here, so callers of plusDestinationSelector() cannot pass one in.
     */
    private TargetSelectorComponentImpl() {
      this.targetSelectorModule = new TargetSelectorModule();
      initialize();
    }

    /**
     * The bus is created first because all four selector injectors take it.
     */
    private void initialize() {

      this.provideEventBusProvider =
          ScopedProvider.create(
              TargetSelectorModule_ProvideEventBusFactory.create(this.targetSelectorModule));

      // The copy-destination activity and both destination fragments get the local bus plus the
      // root's scoped cloud file service.
      this.chooseCopyDestinationActivityMembersInjector =
          ChooseCopyDestinationActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              this.provideEventBusProvider,
              DaggerGlobalComponent.this.provideCloudFileServiceProvider);

      this.chooseDestinationCloudProviderFragmentMembersInjector =
          ChooseDestinationCloudProviderFragment_MembersInjector.create(
              MembersInjectors.noOp(),
              this.provideEventBusProvider,
              DaggerGlobalComponent.this.provideCloudFileServiceProvider);

      // The folder dialog gets only the bus, so it can only reach the cloud service through events
      // on that bus or its own code.
      this.selectFolderDialogMembersInjector =
          SelectFolderDialog_MembersInjector.create(
              MembersInjectors.noOp(), this.provideEventBusProvider);

      this.chooseSaveToDestinationCloudProviderFragmentMembersInjector =
          ChooseSaveToDestinationCloudProviderFragment_MembersInjector.create(
              MembersInjectors.noOp(),
              this.provideEventBusProvider,
              DaggerGlobalComponent.this.provideCloudFileServiceProvider);

      // The root's target types are wired here again from the root's scoped providers.
      this.folderPolicyServiceMembersInjector =
          FolderPolicyService_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOwnershipEngineProvider,
              DaggerGlobalComponent.this.provideIdentityServiceProvider);

      this.downEncryptUploadOperationMembersInjector =
          DownEncryptUploadOperation_MembersInjector.create(
              MembersInjectors.noOp(), DaggerGlobalComponent.this.provideOwnershipEngineProvider);

      this.prepareUploadOperationMembersInjector =
          PrepareUploadOperation_MembersInjector.create(
              DaggerGlobalComponent.this.provideOwnershipEngineProvider, DaggerGlobalComponent.this.provideIdentityServiceProvider);

      this.createFolderOperationMembersInjector =
          CreateFolderOperation_MembersInjector.create(
              MembersInjectors.noOp(), DaggerGlobalComponent.this.provideOwnershipEngineProvider);

      this.decryptFileActivityMembersInjector =
          DecryptFileActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideUserConfirmationManagerProvider,
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider);

      this.validateTokenOperationMembersInjector =
          ValidateTokenOperation_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider,
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.updatePolicyOperationMembersInjector =
          UpdatePolicyOperation_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider);

      this.applyPolicyOperationMembersInjector =
          ApplyPolicyOperation_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.associateOperationMembersInjector =
          AssociateOperation_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider,
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.centralizedPinActivityMembersInjector =
          CentralizedPinActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.pinSettingsActivityMembersInjector =
          PinSettingsActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyEngineProvider);

      this.trustedSharingActivityMembersInjector =
          TrustedSharingActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOrganizationPolicyManagerProvider);

      this.saveASTrustedSharingActivityMembersInjector =
          SaveASTrustedSharingActivity_MembersInjector.create(
              MembersInjectors.noOp(),
              DaggerGlobalComponent.this.provideOwnershipEngineProvider,
              DaggerGlobalComponent.this.provideUserConfirmationManagerProvider);
    }

    /**
     * Unlike the other components' methods, these inject methods return nothing; callers use their
     * own reference after the fields are filled.
     */
    @Override
    public void inject(ChooseCopyDestinationActivity activity) {
      chooseCopyDestinationActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(ChooseDestinationCloudProviderFragment fragment) {
      chooseDestinationCloudProviderFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public void inject(SelectFolderDialog fragment) {
      selectFolderDialogMembersInjector.injectMembers(fragment);
    }

    @Override
    public void inject(ChooseSaveToDestinationCloudProviderFragment fragment) {
      chooseSaveToDestinationCloudProviderFragmentMembersInjector.injectMembers(fragment);
    }
  }
}
