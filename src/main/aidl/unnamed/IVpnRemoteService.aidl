package unnamed;

import android.os.Bundle;

interface IVpnRemoteService {
    Map sendCommand(String command, in Bundle extras);
}
