/*
 * Turns numeric request codes into operation objects for the DataDroid request service, and turns
 * this program's own failure types into result bundles. The RequestService base class calls
 * getOperationForType with a request's type to pick what to run, using at most three worker
 * threads. It calls onCustomRequestException when an operation throws a CustomRequestException.
 * Each lookup builds a new operation instance, and the class keeps no fields, so no state carries
 * over from one request to the next.
 */
package com.vallavio.service;

import android.os.Bundle;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.exception.IdentityDisabledException;
import com.vallavio.exception.NccRequestException;
import com.vallavio.operation.cloudprovider.CheckFileAccessOperation;
import com.vallavio.operation.cloudprovider.CheckOfflineFileOperation;
import com.vallavio.operation.cloudprovider.CheckParentFolderStatusOperation;
import com.vallavio.operation.cloudprovider.CheckSeverDropBoxTokenOperation;
import com.vallavio.operation.cloudprovider.CopyFileOperation;
import com.vallavio.operation.cloudprovider.CreateFolderOperation;
import com.vallavio.operation.cloudprovider.DeleteFileOperation;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.operation.cloudprovider.FileListOperation;
import com.vallavio.operation.cloudprovider.GetNestedFilesOperation;
import com.vallavio.operation.cloudprovider.GetParentFolderOperation;
import com.vallavio.operation.cloudprovider.GetRevisionOperation;
import com.vallavio.operation.cloudprovider.MoveFileOperation;
import com.vallavio.operation.cloudprovider.UploadOperation;
import com.vallavio.operation.vallavio.AddOrganizationIdentityOperation;
import com.vallavio.operation.vallavio.ApplyPolicyOperation;
import com.vallavio.operation.vallavio.AssociateOperation;
import com.vallavio.operation.vallavio.AuthenticateOperation;
import com.vallavio.operation.vallavio.DecryptOperation;
import com.vallavio.operation.vallavio.DownEncryptUploadOperation;
import com.vallavio.operation.vallavio.EncryptOperation;
import com.vallavio.operation.vallavio.FolderPolicyOperation;
import com.vallavio.operation.vallavio.GetFileURLOperation;
import com.vallavio.operation.vallavio.GetItemEnrollmentOperation;
import com.vallavio.operation.vallavio.GetKeyOperation;
import com.vallavio.operation.vallavio.GetLogUploadKeyOperation;
import com.vallavio.operation.vallavio.GetPINOperation;
import com.vallavio.operation.vallavio.IsFileEncryptedOperation;
import com.vallavio.operation.vallavio.KeysFromPolicyOperation;
import com.vallavio.operation.vallavio.LoadNcryptedBoxOperation;
import com.vallavio.operation.vallavio.MakeFolderPrivateOperation;
import com.vallavio.operation.vallavio.MakeFolderSecureShareOperation;
import com.vallavio.operation.vallavio.NewTrustedShareOperation;
import com.vallavio.operation.vallavio.PrepareUploadOperation;
import com.vallavio.operation.vallavio.ReAuthenticateOperation;
import com.vallavio.operation.vallavio.RemoveSharedKeyOperation;
import com.vallavio.operation.vallavio.RequestKeyOperation;
import com.vallavio.operation.vallavio.RequestSSOTokenOperation;
import com.vallavio.operation.vallavio.SaveActionOperation;
import com.vallavio.operation.vallavio.SendShareFolderKeyOperation;
import com.vallavio.operation.vallavio.SetCentralizedPinOperation;
import com.vallavio.operation.vallavio.SignUpOperation;
import com.vallavio.operation.vallavio.TrustedShareOperation;
import com.vallavio.operation.vallavio.UpdatePolicyOperation;
import com.vallavio.operation.vallavio.ValidateSSOTokenOperation;
import com.vallavio.operation.vallavio.ValidateTokenOperation;
import com.vallavio.operation.vallavio.VerifyLoginOperation;
import com.vallavio.operation.vallavio.file.CommentFromLocalFileOperation;
import com.vallavio.operation.vallavio.file.SendActionsOperation;
import com.vallavio.privacypolicy.UserCancellationException;

/**
 * Service that responds to specific request and returns a resultReceiver.
 *
 */
public final class CloudProviderService extends RequestService {

    @Override
    protected int getMaximumNumberOfThreads() {
        // Caps the base service's worker pool at three, so further requests queue until one of the
        // running operations ends; raising it lets more transfers and key or crypto jobs run side
        // by side.
        return 3;
    }

    /**
     * Returns a new operation for the given request code, or null when no case matches. Codes are
     * matched by value only, so senders must use exactly these numbers; for example, 50 yields an
     * AuthenticateOperation while 51 yields a ReAuthenticateOperation.
     */
    @Override
    public Operation getOperationForType(int requestType) {
        // Stays null for any code without a case, such as 2, 6, 27 or 47 to 49, and that null is
        // what the method returns.
        Operation operation = null;

        // Maps numeric request type codes to their operations
        switch (requestType) {
            /* Connect to n-cryptedBox Operations */
            case 5:
                operation = new SignUpOperation();
                // Every case ends with break; without it control would fall into the next case,
                // and the later assignment would replace this operation.
                break;

            case 50:
                operation = new AuthenticateOperation();
                break;

            case 51:
                operation = new ReAuthenticateOperation();
                break;

            case 4:
                operation = new ValidateTokenOperation();
                break;

            case 3:
                operation = new AssociateOperation();
                break;

            case 8:
                operation = new GetKeyOperation();
                break;

            case 1:
                operation = new FileListOperation();
                break;

            case 18:
                operation = new UploadOperation();
                break;

            case 7:
                operation = new DownloadFileOperation();
                break;

            case 52:
                operation = new GetRevisionOperation();
                break;

            case 19:
                operation = new CreateFolderOperation();
                break;

            case 11:
                operation = new DeleteFileOperation();
                break;

            case 26:
                operation = new CopyFileOperation();
                break;

            case 10:
                operation = new TrustedShareOperation();
                break;

            case 55:
                operation = new GetItemEnrollmentOperation();
                break;

            case 9:
                operation = new CheckFileAccessOperation();
                break;

            case 45:
                operation = new CheckParentFolderStatusOperation();
                break;

            case 53:
                operation = new CheckOfflineFileOperation();
                break;

            case 20:
                operation = new MoveFileOperation();
                break;

            case 12:
                operation = new RequestSSOTokenOperation();
                break;

            case 13:
                operation = new ValidateSSOTokenOperation();
                break;

            case 14:
                operation = new AddOrganizationIdentityOperation();
                break;

            case 15:
                operation = new SetCentralizedPinOperation();
                break;

            case 16:
                operation = new GetLogUploadKeyOperation();
                break;

            case 17:
                operation = new EncryptOperation();
                break;

            case 22:
                operation = new DownEncryptUploadOperation();
                break;

            case 21:
                operation = new KeysFromPolicyOperation();
                break;

            case 24:
                operation = new IsFileEncryptedOperation();
                break;

            case 25:
                operation = new DecryptOperation();
                break;

            case 35:
                operation = new LoadNcryptedBoxOperation();
                break;

            case 36:
                operation = new GetNestedFilesOperation();
                break;

            case 28:
                operation = new SaveActionOperation();
                break;

            case 29:
                operation = new RequestKeyOperation();
                break;

            case 30:
                operation = new PrepareUploadOperation();
                break;

            case 31:
                operation = new MakeFolderPrivateOperation();
                break;

            case 32:
                operation = new VerifyLoginOperation();
                break;

            case 33:
                operation = new CommentFromLocalFileOperation();
                break;

            case 34:
                operation = new UpdatePolicyOperation();
                break;

            case 37:
                operation = new FolderPolicyOperation();
                break;

            case 38:
                operation = new SendShareFolderKeyOperation();
                break;

            case 39:
                operation = new MakeFolderSecureShareOperation();
                break;

            case 40:
                operation = new ApplyPolicyOperation();
                break;

            case 41:
                operation = new RemoveSharedKeyOperation();
                break;

            case 42:
                operation = new SendActionsOperation();
                break;

            case 43:
                operation = new GetPINOperation();
                break;

            case 44:
                operation = new GetFileURLOperation();
                break;

            case 46:
                operation = new GetParentFolderOperation();
                break;

            case 54:
                operation = new NewTrustedShareOperation();
                break;

            // Code 23 sits last although its value lies between 22 and 24; the placement has no
            // effect, because every case ends in break and codes are matched by value.
            case 23:
                operation = new CheckSeverDropBoxTokenOperation();
                break;
        }

        // A new instance is built per call, so two requests running on different worker threads
        // never get the same operation object from this method.
        return operation;
    }

    /**
     * Builds the bundle handed back to the requester when an operation fails with a
     * CustomRequestException. The instanceof checks run in order and the first match fills the
     * bundle; any other subtype leaves it empty, so the receiver finds no error code entry at all.
     */
    @Override
    protected Bundle onCustomRequestException(Request request, CustomRequestException exception) {
		/* onCustomRequestException() allows custom handling of exceptions */
        final Bundle result = new Bundle();

        // The code, sub code and description are copied unchanged. The code goes under the same
        // key string the other two branches use, so a receiver reads it from one key whatever the
        // exception type.
        if (exception instanceof NccRequestException) {
            // Values go in as the exception reports them; a null description, for instance, is
            // stored as a null string entry rather than skipped.
            result.putInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", ((NccRequestException) exception).getErrorCode());
            result.putInt("error sub code", ((NccRequestException) exception).getErrorSubCode());
            result.putString("error description", ((NccRequestException) exception).getDescription());
        } else if (exception instanceof IdentityDisabledException) {

            IdentityDisabledException identityDisabledException = (IdentityDisabledException) exception;

            // The fixed code 2000 marks a disabled identity. For example, an
            // IdentityDisabledException for identity id X yields error code 2000 plus
            // disabled_identity_id set to X, with no sub code or description entries.
            result.putInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 2000);
            result.putString("disabled_identity_id", identityDisabledException.getIdentityId());
        } else if (exception instanceof UserCancellationException) {

            // The fixed code 3000 marks a cancellation by the user; no other entries are added to
            // the bundle.
            result.putInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 3000);

        }

        // Never null: an exception that matches none of the checks still yields an empty bundle.
        return result;
    }
}
