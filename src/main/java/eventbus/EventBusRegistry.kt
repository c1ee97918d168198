package eventbus

import org.greenrobot.eventbus.EventBus

/** The app's event bus: greenrobot's default instance. */
object EventBusRegistry {
    fun getDefault(): EventBus = EventBus.getDefault()
}
