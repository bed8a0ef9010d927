/*
 * Cancels a list of downloads through a bound download service. execute converts the ids to an
 * ArrayList, takes the stub from the service connection and sends the app package name, options
 * and a CancelCallback that wraps the given callback. A RemoteException is only logged with the
 * ids.
 */
package unnamed;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public final class CancelDownloadsTask extends DownloadTaskBase {
    public final ResultCallback callback;
    public final DownloadService downloadService;
    public final List downloadIds;

    /**
     * result goes to the base class, and callback is wrapped for the cancel reply.
     */
    public CancelDownloadsTask(DownloadService service, ResultCallback result, List downloadIds, ResultCallback callback) {
        super(result);
        this.downloadService = service;
        this.downloadIds = downloadIds;
        this.callback = callback;
    }

    @Override
    public final void execute() {
        DownloadServiceStub downloadServiceStub;
        ArrayList ids = DownloadService.toArrayList(this.downloadIds);
        try {
            // A ClassCastException from this cast is not caught here.
            downloadServiceStub = (DownloadServiceStub) DownloadService.getConnection(this.downloadService).getService();
            downloadServiceStub.cancelDownloads(DownloadService.getAppPackageName(this.downloadService), ids, DownloadService.getOptions(), new CancelCallback(this.downloadService, this.callback));
        } catch (RemoteException e) {
            DownloadService.getLogger().error(e, "cancelDownloads(%s)", this.downloadIds);
        }
    }
}
