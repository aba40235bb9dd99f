// Stand-in for Fabric API's ClientLifecycleEvents: the stand-in client runs CLIENT_STOPPING when it shuts down.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = Event.global();

    private ClientLifecycleEvents() {
    }

    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
