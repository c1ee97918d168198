/*
 * Builds an about screen that shows the app version, the device's total RAM and the Android
 * release with its API level. onCreateView inflates the layout, stores the binding and fills the
 * three text views in one pass. onViewCreated then registers a back handler tied to the view
 * lifecycle that closes the whole host activity instead of popping the fragment.
 */
package br.cdn.tv.br.stbnative.presentation.profile.about

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import br.cdn.tv.br.stbnative.R
import dagger.hilt.android.AndroidEntryPoint
import databinding.AboutFragmentBinding
import javax.inject.Inject
import kotlin.math.roundToLong

@AndroidEntryPoint(androidx.fragment.app.Fragment::class)
class AboutFragment : Hilt_AboutFragment() {

    private lateinit var binding: AboutFragmentBinding

    @Inject
    lateinit var pref: SharedPreferences

    private fun androidName(): String {
        return "${Build.VERSION.RELEASE} (API LEVEL: ${Build.VERSION.SDK_INT})"
    }

    /**
     * The RAM size is read from ActivityManager's totalMem and turned into a short label.
     */
    private fun getTotalRam(): String {
        val activityManager =
            requireContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        val totalMemory = memoryInfo.totalMem

        // The value is rounded to the nearest whole GiB, with a tie going up. For example,
        // 805,306,368 bytes is 0.75 GiB, which rounds to 1 and gives "1 GB". 419,430,400 bytes is
        // about 0.39 GiB, which rounds to 0.
        val totalGigabytes =
            (totalMemory / (1024.0 * 1024.0 * 1024.0)).roundToLong()

        // Integer division truncates, so 419,430,400 bytes gives 400.
        val totalMegabytes =
            (totalMemory / (1024 * 1024))

        // Devices with less than roughly 1 GB are reported in megabytes
        return if (totalGigabytes < 1) {
            "$totalMegabytes MB"
        } else {
            "$totalGigabytes GB"
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setUpListeners() {
        binding.tvTitle.text = getString(R.string.voltar) + ":"
        binding.tvDeviceInfo.text = "${appVersion()} RAM: ${getTotalRam()}"
        binding.tvAndroidVersion.text = androidName()
    }


    private fun appVersion(): String {
        val packageInfo = requireContext().packageManager.getPackageInfo(
            requireContext().packageName,
            0
        )
        // The string keeps a trailing space so the RAM label that follows it stays separated.
        return "STB ${packageInfo.versionName} "
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.about_fragment, container, false)
        binding = AboutFragmentBinding.bind(view)
        // The texts are filled here, right after binding, so they are in place before the view is
        // returned.
        setUpListeners()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                requireActivity().finish()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }
}
