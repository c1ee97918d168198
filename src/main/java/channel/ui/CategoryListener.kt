package channel.ui

/** Host of the category list. */
interface CategoryListener

/** Host of the channel list. */
interface ChannelMenuListener
