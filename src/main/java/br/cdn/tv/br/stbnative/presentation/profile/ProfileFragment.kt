/*
 * Shows the signed-in user's name and a logout button, and runs the logout sequence. onCreateView
 * inflates the binding and calls setListeners, which reads the NO_LOGOUT property to hide or show
 * the button. Confirming the logout dialog first rewrites the configuration file. It then renews
 * the token on an IO coroutine, clears the database and calls clearSession, which clears the
 * session and cache and restarts MainActivity in a fresh task. Pressing back closes the whole
 * activity instead of popping this fragment.
 */
package br.cdn.tv.br.stbnative.presentation.profile

import dialog.ConfirmDialog
import dialog.ConfirmListener
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.annotation.OptIn
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.util.UnstableApi
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.utils.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import databinding.ProfileBinding
import auth.TokenRenewer

@AndroidEntryPoint(androidx.fragment.app.Fragment::class)
class ProfileFragment : Hilt_ProfileFragment() {
    @javax.inject.Inject lateinit var pref: SharedPreferences
    private val viewModel: ProfileViewModel by viewModels()
    private lateinit var binding: ProfileBinding
    private lateinit var config: Config

    @OptIn(UnstableApi::class)
    suspend fun clearSession() {
        withContext(Dispatchers.Main) {
            viewModel.clearSession()
            clearAppCache()
            val intent = Intent(requireContext(), MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK drops the current back stack, so the restarted MainActivity
            // is the only activity left.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            requireContext().startActivity(intent)
            onDestroy()
        }
    }

    /**
     * Empties cacheDir but keeps the directory itself. walkBottomUp visits children before their
     * parents, so each directory is already empty when delete reaches it.
     */
    private fun clearAppCache() {
        val dir = requireActivity().cacheDir
        if (dir.isDirectory) {
            // listFiles returns null on an I/O error, and orEmpty turns that into no work.
            for (child in dir.listFiles().orEmpty()) {
                child.walkBottomUp().forEach {
                    it.delete()
                }
            }
        }
    }

    @OptIn(UnstableApi::class)
    private fun dialogLogout() {
        ConfirmDialog(object : ConfirmListener {
            override fun onConfirm() {
                viewModel // Created here on the main thread: its lazy creation on IO throws (LifecycleRegistry).
                val authService = TokenRenewer(requireContext(), pref)
                setUpConfiguration()
                lifecycleScope.launch(Dispatchers.IO) {
                    // Missing keys fall back to "-", so renew still receives non-null strings.
                    val token = pref.getString("token", "-").toString()
                    val rToken = pref.getString("rtoken", "-").toString()
                    authService.renew(token, rToken)
                    viewModel.clearDB()
                    clearSession()
                }
            }
        }).show(parentFragmentManager, "exitDialog")
    }

    private fun setListeners() {
        config = Config(requireContext(), pref)
        // toBoolean is true only for the text "true" in any letter case, so any other value keeps
        // the button visible.
        val noLogout = config.get(PropertiesEnum.NO_LOGOUT).toBoolean()
        binding.userNameText.text = pref.getString("userName", "-").toString()
        binding.logoutButton.visibility = if (noLogout) View.GONE else View.VISIBLE
        binding.logoutButton.setOnClickListener { dialogLogout() }
    }

    // Writes the bundled configuration to the files dir with the stored base URL switched back to the default one.
    private fun setUpConfiguration() {
        val baseUrl = pref.getString("baseUrl", "")

        val text = requireActivity().assets.open("configuration.properties").bufferedReader()
            .use { it.readText() }

        // The replace changes the text only if the asset contains exactly the base_url line built
        // from the stored base URL; otherwise the asset is written out unchanged.
        val updatedText = text.replace(
            "application.base_url=https://${baseUrl}",
            "application.base_url=https://app-config.example"
        )

        val fileDir = requireContext().filesDir

        // writeText replaces any earlier copy of the file in filesDir.
        File(fileDir, "configuration.properties").writeText(updatedText)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding =
            ProfileBinding.inflate(layoutInflater, container, false)
        setListeners()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback is bound to viewLifecycleOwner, so it is removed when this fragment's view
        // is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                requireActivity().finish()
            }
        })

    }
}
