/*
 * Runs the main TV screen: a navigation drawer with a category list and a channel grid, a toolbar
 * title, two logos, and a container where PlayerFragment or ChannelFragment is swapped in.
 * onCreate builds Config, may ask for the overlay permission, installs the binding, runs init(),
 * wires the buttons, and launches StartupCoroutine. init() picks one path: token login, a channel
 * update, or LoginActivity. Most fields are public, and the coroutine and listener objects receive
 * this activity, so they can read and change that shared state. Released keys are broadcast
 * locally and posted on EventBus, and the drawer's focus moves through posted and delayed
 * runnables.
 */
package br.cdn.tv.br.stbnative.presentation

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.WindowCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.leanback.widget.BaseGridView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.util.UnstableApi
import app.player.PlayerFragment
import app.player.ChannelFragment
import app.vod.ChannelUpdateCoroutine
import app.vod.CategoryClickListener
import app.vod.ClickListener
import app.vod.DataViewModel
import app.vod.FocusListener
import app.vod.HomeViewModel
import app.vod.IconFocusListener
import app.vod.LogoTransform
import app.vod.PollingCoroutine
import app.vod.StartupCoroutine
import app.vod.TokenLoginCoroutine
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.di.manager.BaseUrlManager
import br.cdn.tv.br.stbnative.presentation.auth.LoginActivity
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.presentation.profile.language.LocaleHelper
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.Event
import br.cdn.tv.br.stbnative.utils.getImage
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import channel.ui.CategoryAdapter
import channel.ui.ChannelAdapter
import com.bumptech.glide.request.target.Target
import com.google.android.material.navigation.NavigationView
import dagger.hilt.android.AndroidEntryPoint
import databinding.MainBinding
import imaging.LogoRequestOptions
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import channel.ui.CategoryListener
import channel.ui.ChannelMenuListener

@AndroidEntryPoint(AppCompatActivity::class)
@UnstableApi
class MainActivity : Hilt_MainActivity(), CategoryListener, ChannelMenuListener {
    /**
     * Assigned in onCreate; any method that touches views needs onCreate to have run first.
     */
    lateinit var binding: MainBinding
    /**
     * Only read through safe calls: while null, onUserInteraction does nothing and onKeyUp treats
     * the overlay as closed.
     */
    var playerFragment: PlayerFragment? = null
    lateinit var drawerLayout: DrawerLayout
    lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    lateinit var navigationView: NavigationView
    var menuState: CategoryAdapter? = null
    lateinit var channelAdapter: ChannelAdapter
    /**
     * Adapter position that focusChannelList tries to focus after scrolling the grid back to the
     * top.
     */
    var pendingPosition = 0
    /**
     * Set by showChannelCategory and put back to defaultIndex on every resume.
     */
    var currentCategoryIndex = 0
    var config: Config? = null
    var categoriesFlow: MutableStateFlow<List<Categories>>? = null
    /**
     * Null until showChannels runs; findChannelIndex then returns defaultIndex and the tryEmit in
     * showChannelCategory is skipped.
     */
    var channelList: MutableStateFlow<List<ChannelData>?>? = null
    /**
     * Counts the init() passes that asked for permissions, so one activity instance asks at most
     * twice.
     */
    var permissionRetryCount = 0
    // The delegate's getter would clash with getHomeViewModel() on the JVM.
    @get:JvmName("homeViewModelDelegate")
    private val homeViewModel: HomeViewModel by viewModels()
    private val overlayViewModel: DataViewModel by viewModels()
    var childOffset = 0
    var channelOffset = 0
    /**
     * isLoadingChannels, isPendingRefresh and isJobActive together decide whether triggerRefresh
     * marks data as pending.
     */
    var isLoadingChannels = false
    var isPendingRefresh = false
    /**
     * While true, DPAD_CENTER as well as ENTER opens the drawer in onKeyUp.
     */
    var isPlayerActive = false
    /**
     * Holds the job from the latest startPolling call, for stopJob to cancel.
     */
    var loadJob: Job? = null
    var isJobActive = false
    var isSearching = false
    // onCreate runs init() itself, so the resume that follows it does not.
    private var initOnResume = false

    @Inject
    lateinit var sharedPreferences: SharedPreferences
    /**
     * A non-empty value overrides the index passed to scrollToIndex; a StateFlow's tryEmit always
     * succeeds.
     */
    val searchQueryFlow = MutableStateFlow<String>("")
    var lastQuery = ""

    @Inject
    lateinit var baseUrlManager: BaseUrlManager

    companion object {

        /**
         * Position 0 serves as the reset value for currentCategoryIndex and as the fallback result
         * of findChannelIndex.
         */
        const val defaultIndex = 0

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hilt injects sharedPreferences during super.onCreate, so getAppPreferences() can only be
        // called after that line.
        config = Config(applicationContext, getAppPreferences())

        // String?.toBoolean() is false for null, so a missing setting skips the whole block; it
        // runs only when auto start is on and the overlay permission is not yet granted.
        if (config?.get(PropertiesEnum.SHOULD_AUTO_START).toBoolean()
            && !Settings.canDrawOverlays(applicationContext)
        ) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            // A "package:<name>" URI opens the settings page for this app rather than the general
            // list.
            val uri = Uri.fromParts("package", packageName, null)

            // Keep only the "major.minor" part of the release string
            val version = Build.VERSION.RELEASE
            // Example: "9.0.1" becomes "9.0", which is 9.0; "11" has no dot, so the regex leaves
            // it unchanged and it parses as 11.0.
            val versionNumber = version.replace("(\\d+[.]\\d+)(.*)".toRegex(), "$1").toDouble()

            // For example, 9.0 lies strictly between 8 and 10, so no settings screen is opened;
            // 11.0 gets the URI and is started.
            if (!(versionNumber > 8 && versionNumber < 10)) {
                intent.data = uri

                // If no activity resolves the intent, an error is logged instead of letting
                // startActivityForResult throw ActivityNotFoundException.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivityForResult(intent, 101)
                } else {
                    Log.e(
                        "OverlayPermission",
                        "Nenhuma atividade encontrada para lidar com a intent."
                    )
                }
            }
        }

        setContentView(R.layout.activity_main)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN)
        actionBar?.hide()

        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        // From here on the binding root is the content view, so findViewById for drawer_layout
        // below searches this tree.
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // onResume runs init() again only on later resumes, so a first launch calls it once.
        init()

        drawerLayout = findViewById(R.id.drawer_layout)

        actionBarDrawerToggle =
            ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.open_nav,
                R.string.close_nav
            )

        drawerLayout.addDrawerListener(actionBarDrawerToggle)
        // Brings the toggle's indicator in line with the drawer's current open or closed state.
        actionBarDrawerToggle.syncState()

        navigationView = binding.navView
        navigationView.menu.clear()
        navigationView.menu.setGroupVisible(R.id.parentMenu, false)
        navigationView.itemIconTintList = null
        navigationView.itemVerticalPadding = 20

        // Each view gets its own code number, so one FocusListener class and one ClickListener
        // class serve all of these views.
        binding.groupSearch.setOnFocusChangeListener(FocusListener(this, 0))

        binding.branding.setOnFocusChangeListener(FocusListener(this, 2))

        binding.channelsButton.stateListAnimator = null
        binding.vodButton.stateListAnimator = null
        binding.menuButton.stateListAnimator = null

        binding.channelsButton.setOnClickListener(ClickListener(this, 1))
        binding.vodButton.setOnClickListener(ClickListener(this, 2))
        binding.favoritesButton.setOnClickListener(ClickListener(this, 3))
        binding.menuButton.setOnClickListener(ClickListener(this, 0))

        binding.channelsButton.setOnFocusChangeListener(FocusListener(this, 3))
        binding.vodButton.setOnFocusChangeListener(FocusListener(this, 4))
        binding.favoritesButton.setOnFocusChangeListener(FocusListener(this, 5))
        binding.menuButton.setOnFocusChangeListener(FocusListener(this, 1))

        val lightEffect = ContextCompat.getDrawable(this, R.drawable.ic_menu)
        // A view keeps only one focus listener, so this IconFocusListener replaces the
        // FocusListener code 1 set on menuButton above.
        binding.menuButton.onFocusChangeListener =
            IconFocusListener(this, lightEffect, binding)

        // lifecycleScope runs the block on the main thread and cancels it when the activity is
        // destroyed.
        lifecycleScope.launch(block = StartupCoroutine(this))

        // A missing extra reads as false, so logos are only reloaded on request.
        val refreshLogos = intent?.getBooleanExtra("refreshLogos", false) ?: false
        if (refreshLogos) {
            loadLogos()
        }

        binding.channelsButton.requestFocus()

        Log.d(
            "IN-PROFILE",
            getAppPreferences().getBoolean("inProfile", false).toString()
        )
        // The flag is logged and then cleared on every creation, whatever its value was.
        getAppPreferences().edit().putBoolean("inProfile", false).apply()

        // Portuguese is the default when no language has been saved.
        val language = getAppPreferences().getString("SELECTED_LANGUAGE", "pt")
        LocaleHelper.applyLocale(applicationContext, language ?: "pt")

        // The player gets the channels and categories the ViewModel holds at this moment, copied
        // into the selected flows before the fragment is created.
        if (intent.getBooleanExtra("openPlayer", false)) {
            val currentChannels = homeViewModel.channels.value
            homeViewModel.selectedChannels.value = currentChannels

            val currentCategories = homeViewModel.categories.value
            homeViewModel.selectedCategories.value = currentCategories

            replaceFragment(PlayerFragment())
        }

        // If both extras are set, both replace transactions target the same container in order, so
        // ChannelFragment ends up shown.
        if (intent.getBooleanExtra("openNoChannel", false)) {
            replaceFragment(ChannelFragment())
        }
    }

    // Every key, also one a view handles, restarts the live player's wait for the sleep countdown.
    override fun onUserInteraction() {
        playerFragment?.restartIdle()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // BACK with the drawer open only closes it (DrawerCloseCheck); the app stays.
        val drawerOpen = keyCode == KeyEvent.KEYCODE_BACK && isDrawerOpen()
        // Forward every released key to the player screen
        val keyEvent = Intent("CHANNEL_PLAYER")
        // Receivers registered for "CHANNEL_PLAYER" read the code from the "KEY_CODE" extra.
        keyEvent.putExtra("KEY_CODE", keyCode)

        LocalBroadcastManager.getInstance(this).sendBroadcast(keyEvent)

        // ENTER always qualifies, and DPAD_CENTER only while isPlayerActive; either one opens the
        // drawer unless the player's overlay is open.
        if ((isPlayerActive && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (playerFragment?.isOverlayOpen != true) {
                toggleDrawer(true)
            }
        }

        // Every released key also goes to the subscribers of the default EventBus, after the
        // broadcast.
        EventBus.getDefault().post(Event(keyCode))

        // drawerOpen was read before the broadcast and toggleDrawer ran, so BACK is consumed
        // according to the drawer's state when the key was released.
        return drawerOpen || super.onKeyUp(keyCode, event)
    }

    override fun onResume() {
        supportActionBar!!.hide()
        super.onResume()
        // A language chosen in the profile since this screen was built: build it again in that language, once.
        if (getAppPreferences().getBoolean("languageChanged", false)) {
            getAppPreferences().edit().putBoolean("languageChanged", false).apply()
            // recreate() returns Unit, and returning here skips init() and leaves initOnResume
            // untouched; the new instance starts with it false again.
            return recreate()
        }
        if (initOnResume) init()
        initOnResume = true
        currentCategoryIndex = defaultIndex
    }

    fun setToolbarTitle(title: String) {
        binding.toolbarTitle.text = title
    }

    fun openLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // Clearing the task makes LoginActivity the only activity, so BACK cannot return to this
        // screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    fun init() {
        // A stored refresh token wins: token login runs on the main thread and nothing else in
        // init() happens.
        val rtoken = getAppPreferences().getString("rtoken", "")

        if (!rtoken.isNullOrBlank()) {
            lifecycleScope.launch(Dispatchers.Main, block = TokenLoginCoroutine(this, rtoken))
            return
        }

        // A fresh Config is read here; a false or missing SHOULD_UPDATE_XML sends the user to
        // login.
        if (Config(applicationContext, getAppPreferences()).get(PropertiesEnum.SHOULD_UPDATE_XML).toBoolean()) {
            // Ask for the permissions at most twice
            if (permissionRetryCount < 2) {
                // Example: the first and second calls raise the count to 1 and 2 and may prompt;
                // from the third call on, only the update coroutine is launched.
                permissionRetryCount++
                val storagePermission = listOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.REQUEST_INSTALL_PACKAGES,
                    Manifest.permission.INSTALL_PACKAGES
                )

                // The missing permissions are requested together, in one call with code 101.
                val missing = storagePermission.filter {
                    ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
                }
                if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), 101)
            }

            // requestPermissions does not wait for the user's answer, so the update starts on the
            // IO dispatcher at once, whether or not the permissions were granted.
            lifecycleScope.launch(Dispatchers.IO, block = ChannelUpdateCoroutine(this))
            return
        } else {
            openLogin()
            return
        }
    }

    fun loadLogos() {
        // The URL comes from baseUrlManager, whereas showChannelCategory reads BASE_URL from
        // config.
        val baseUrl = baseUrlManager.getBaseUrl()
        // The apptype query is "premium" when IS_PREMIUM parses as true and "app" otherwise,
        // including when the setting is missing.
        val logoUrl =
            "$baseUrl/logo/main-logo.png?apptype=${if (config?.get(PropertiesEnum.IS_PREMIUM).toBoolean()) "premium" else "app"}"

        // The same image is loaded twice, with transform 0 into logoMain and transform 1 into
        // logoFooter, at its source size; a failed load shows the placeholder.
        getImage(logoUrl, this).load(logoUrl)
            .error(R.drawable.ic_placeholder)
            .transform(LogoTransform(0))
            .apply(LogoRequestOptions.create())
            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            .into(binding.logoMain)

        getImage(logoUrl, this).load(logoUrl)
            .error(R.drawable.ic_placeholder)
            .transform(LogoTransform(1))
            .apply(LogoRequestOptions.create())
            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            .into(binding.logoFooter)
    }

    fun replaceFragment(fragment: Fragment) {
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        // commit() is asynchronous, so the fragment is not yet attached when this method returns.
        fragmentTransaction.replace(binding.playerContainer.id, fragment).commit()
    }

    fun focusChannelList() {
        binding.channelGrid.requestFocus()
        binding.channelGrid.scrollToPosition(0)

        // The inner post runs after the layout that follows the scroll; only laid-out positions
        // have a view holder. Example: pendingPosition 40 while only the top rows exist gives
        // null, and focus stays on the grid.
        val runnable = Runnable {
            binding.channelGrid.post {
                val viewHolder =
                    binding.channelGrid.findViewHolderForAdapterPosition(pendingPosition)
                viewHolder?.itemView?.requestFocus()
            }
        }

        binding.channelGrid.post(runnable)
    }

    fun stopJob() {
        // The flag is cleared before cancelling, so triggerRefresh no longer counts the job as
        // active.
        isJobActive = false
        loadJob?.cancel()
    }

    fun closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    fun getAppPreferences(): SharedPreferences {
        return sharedPreferences
    }

    fun showChannelCategory(
        model: Categories,
        categoryIndex: Int,
        listChild: List<ChannelData>,
        onClickListener: PlayerFragment
    ) {
        // An empty base URL is used when the setting is missing.
        val baseUrl = config?.get(PropertiesEnum.BASE_URL) ?: ""
        val listener = CategoryClickListener(this, 1)

        // A new adapter is built on every call, so nothing from the previous category's grid state
        // carries over.
        channelAdapter = ChannelAdapter(listChild, this, baseUrl, listener)
        binding.categoryContainer.visibility = View.GONE
        binding.childMenu.visibility = View.VISIBLE
        binding.channelGrid.visibility = View.VISIBLE
        binding.toolbarTitle.text = model.name
        binding.categoryList.windowAlignment = BaseGridView.WINDOW_ALIGN_LOW_EDGE
        binding.channelGrid.adapter = channelAdapter
        binding.channelGrid.setHasFixedSize(true)
        binding.channelGrid.adapter!!.notifyDataSetChanged()
        channelAdapter.fragment = onClickListener

        val clickListener = ClickListener(this, 0)
        binding.menuButton.setOnClickListener(clickListener)
        // The menu button takes focus first, then focusChannelList moves it into the grid once the
        // grid has been laid out.
        binding.menuButton.requestFocus()

        channelList?.tryEmit(listChild)
        currentCategoryIndex = categoryIndex
        focusChannelList()
    }

    fun startPolling() {
        // stopJob() cancels it through loadJob; the activity's scope also ends it when the activity
        // is destroyed.
        loadJob = lifecycleScope.launch(block = PollingCoroutine(this))
    }

    fun triggerRefresh() {
        if (isPendingRefresh || isLoadingChannels || isJobActive) {
            // When nothing is loading, refreshing or polling, the call does nothing.
            overlayViewModel.pendingData.value = true
        }
    }

    fun scrollToIndex(index: Int) {
        // An active search query takes precedence over the requested index
        val realIndex = if (searchQueryFlow.value.isNotEmpty()) {
            findChannelIndex(searchQueryFlow.value)
        } else {
            index
        }

        binding.channelGrid.scrollToPosition(realIndex)

        binding.channelGrid.post {
            val viewHolder =
                binding.channelGrid.findViewHolderForAdapterPosition(realIndex)

            // Focus is requested only if that position has been laid out after the scroll.
            viewHolder?.itemView?.requestFocus()
        }
    }

    fun findChannelIndex(channelName: String): Int {
        // The match is exact and case-sensitive, and the first match wins; a null list or no match
        // returns 0, the same result as a match at position 0.
        channelList?.value?.forEachIndexed { index, channel ->
            if (channelName == channel.name) {
                return index
            }
        }
        return defaultIndex
    }

    fun toggleDrawer(force: Boolean?) {
        val isDrawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START)
        val isMenuShowing = binding.childMenu.visibility == View.VISIBLE
        // Null and false behave the same; only true forces the first branch.
        val isPlayerShowing = force == true

        // With force true or the channel menu visible, the drawer is opened even if it is already
        // open, never closed.
        if (isPlayerShowing || isMenuShowing) {
            val currentTitle = binding.toolbarTitle.text

            if (currentTitle.isNullOrEmpty()) {
                // An empty title falls back to the last category name saved in preferences, or
                // stays empty if none was saved.
                val lastTitle = getAppPreferences().getString("categoryName", "")
                binding.toolbarTitle.text = lastTitle
            }

            drawerLayout.openDrawer(GravityCompat.START)

            // Handler() uses this thread's looper, the main one here; the 500 ms delay passes
            // before the list takes focus.
            Handler().postDelayed({
                binding.categoryList.requestFocus()
                scrollToIndex(defaultIndex)
            }, 500)

            return
        }

        // Opening from closed focuses the category list right after layout, then after 800 ms
        // moves focus into the channel grid if the list still holds it.
        if (!isDrawerOpen) {
            drawerLayout.openDrawer(GravityCompat.START)

            val openRunnable = Runnable {
                binding.categoryList.requestFocus()
                scrollToIndex(defaultIndex)
            }

            binding.categoryList.post(openRunnable)

            val focusRunnable = Runnable {
                if (binding.categoryList.hasFocus()) {
                    focusChannelList()
                } else {
                    binding.categoryList.requestFocus()
                }
            }

            Handler().postDelayed(focusRunnable, 800)
            return
        }

        // Reached only when the drawer is open, force is not true and the channel menu is hidden.
        drawerLayout.closeDrawer(GravityCompat.START)
    }


    fun openDrawerAndScrollTop() {
        drawerLayout.openDrawer(GravityCompat.START)
        // An active search query still overrides position 0 inside scrollToIndex.
        scrollToIndex(defaultIndex)
    }

    fun setSearchQuery(name: String) {
        searchQueryFlow.tryEmit(name)
    }

    fun selectChannel(nameChannel: String) {
        channelOffset = 0
        // Focus first goes to position 0, then scrollToIndex posts its own request later, so the
        // matched channel gets focus last if it has been laid out.
        binding.channelGrid.scrollToPosition(channelOffset)
        binding.channelGrid.post {
            val findView = binding.channelGrid.findViewHolderForAdapterPosition(channelOffset)
            findView?.itemView?.requestFocus()
        }
        // If a search query is set, scrollToIndex uses that query instead of this name.
        val channelIndex = findChannelIndex(nameChannel)
        scrollToIndex(channelIndex)
    }

    fun showChannels(title: String, list: List<ChannelData>) {
        // A new flow object replaces the old one, so collectors of the previous channelList see no
        // update.
        channelList = MutableStateFlow(list)
        setToolbarTitle(title)
    }

    fun isChildMenuShowing(): Boolean {
        // Returns false while menuButton has focus, even when the channel menu is visible.
        return !binding.menuButton.isFocused && binding.childMenu.visibility == View.VISIBLE
    }

    fun updateVodVisibility() {
        val preferences = getAppPreferences()
        val vodVisibility = preferences.getBoolean("vodVisibility", false)
        // A missing preference hides the VOD button.
        binding.vodButton.visibility = if (vodVisibility) View.VISIBLE else View.GONE
    }

    fun isDrawerOpen(): Boolean {
        return binding.drawerLayout.isDrawerOpen(GravityCompat.START)
    }

    fun getHomeViewModel(): HomeViewModel {
        // The callable getter for the delegated property, whose JVM getter was renamed above.
        return homeViewModel
    }
}
