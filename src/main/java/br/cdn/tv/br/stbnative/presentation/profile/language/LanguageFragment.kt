/*
 * Lets the user choose among three languages, with a check icon on the stored choice. setListeners
 * reads SELECTED_LANGUAGE from SharedPreferences to show the current check. A click sends the
 * choice to LanguageViewModel and moves the check at once, without waiting for the result.
 * observeState collects the view model's state and shows a progress bar, a failure snackbar, or a
 * success snackbar. On success it also sets "languageChanged" and reapplies the locale from the
 * stored code. The host activity must be a ProfileActivity, because both branches cast to it.
 */
package br.cdn.tv.br.stbnative.presentation.profile.language

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.profile.ProfileActivity
import dagger.hilt.android.AndroidEntryPoint
import databinding.LanguageFragmentBinding
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint(androidx.fragment.app.Fragment::class)
class LanguageFragment : Hilt_LanguageFragment() {

    private lateinit var binding: LanguageFragmentBinding

    @Inject
    lateinit var pref: SharedPreferences

    private val viewModel by viewModels<LanguageViewModel>()

    private fun observeState() {
        lifecycleScope.launch {
            viewModel.onState.collect { state ->
                when (state) {
                    // The cast to ProfileActivity throws if the fragment is hosted by any other
                    // activity.
                    ViewState.Fail -> {
                        (activity as ProfileActivity).showSnackBar(
                            getString(
                                R.string.infelizmente_n_o_foi_poss_vel_alterar_o_seu_idioma_padr_o_tente_novamente_mais_tarde
                            )
                        )
                    }

                    ViewState.Loading -> {
                        binding.progressBar.visibility = View.VISIBLE
                        // Hide the progress bar again after a short delay
                        val handler = Handler(Looper.getMainLooper())
                        // The bar is hidden 1250 ms later, whatever state arrives in the meantime.
                        // Success and Fail do not hide it themselves.
                        handler.postDelayed({
                            binding.progressBar.visibility = View.GONE
                        }, 1250)
                    }

                    ViewState.Success -> {
                        pref.edit().putBoolean("languageChanged", true).apply()
                        (activity as ProfileActivity).showSnackBar(
                            getString(
                                R.string.seu_idioma_padr_o_foi_alterado_para_ptbr
                            )
                        )
                        // The code is read back from preferences rather than from the clicked
                        // option. If the key is missing, the default "pt" is used.
                        val language = pref.getString(SELECTED_LANGUAGE, "pt")
                        LocaleHelper.applyLocale(
                            context = activity as ProfileActivity,
                            languageCode = language!!
                        )
                    }

                    // A null state, such as an initial value before any selection, is ignored.
                    null -> {}
                }
            }
        }
    }

    private fun setListeners() {
        // An empty or missing value shows no check, and a code other than "pt", "en" or "es" also
        // leaves every check hidden.
        val selectedCode = pref.getString(SELECTED_LANGUAGE, "")

        if (!selectedCode.isNullOrEmpty()) {
            Log.d(SELECTED_LANGUAGE, "onViewCreated: $selectedCode")
            when (selectedCode) {
                "pt" -> binding.ivCheckBr.visibility = View.VISIBLE
                "en" -> binding.ivCheckEng.visibility = View.VISIBLE
                "es" -> binding.ivCheckEsp.visibility = View.VISIBLE
            }
        }


        // All three options share the same pattern. Focus swaps the background for D-pad
        // highlighting, and a click selects the option's code.
        binding.layoutBr.also { element ->
            element.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    element.setBackgroundResource(R.drawable.background_focus_base_switch)
                } else {
                    element.setBackgroundResource(R.drawable.background_unfocus_base)
                }
            }

            element.setOnClickListener {
                // A visible check means this language is already chosen, so the click returns
                // early and does not send a duplicate selection.
                if (binding.ivCheckBr.visibility == View.VISIBLE) {
                    return@setOnClickListener
                }

                viewModel.selectLanguage("pt", pref, requireContext())
                // The check icons are updated right after the request is sent, so they show the
                // new choice even if the view model later reports Fail.
                binding.ivCheckBr.visibility = View.VISIBLE
                binding.ivCheckEsp.visibility = View.GONE
                binding.ivCheckEng.visibility = View.GONE
            }

        }

        binding.layoutEng.also { element ->
            element.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    element.setBackgroundResource(R.drawable.background_focus_base_switch)
                } else {
                    element.setBackgroundResource(R.drawable.background_unfocus_base)
                }
            }

            element.setOnClickListener {
                if (binding.ivCheckEng.visibility == View.VISIBLE) {
                    return@setOnClickListener
                }

                viewModel.selectLanguage("en", pref, requireContext())
                binding.ivCheckEng.visibility = View.VISIBLE
                binding.ivCheckBr.visibility = View.GONE
                binding.ivCheckEsp.visibility = View.GONE
            }
        }
        binding.layoutEsp.also { element ->
            element.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    element.setBackgroundResource(R.drawable.background_focus_base_switch)
                } else {
                    element.setBackgroundResource(R.drawable.background_unfocus_base)
                }
            }

            element.setOnClickListener {
                if (binding.ivCheckEsp.visibility == View.VISIBLE) {
                    return@setOnClickListener
                }

                viewModel.selectLanguage("es", pref, requireContext())
                binding.ivCheckEsp.visibility = View.VISIBLE
                binding.ivCheckBr.visibility = View.GONE
                binding.ivCheckEng.visibility = View.GONE
            }
        }


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.language_fragment, container, false)
        binding = LanguageFragmentBinding.bind(view)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners and the initial check state come before observeState. Initial focus always
        // goes to the Portuguese option, whatever language is stored.
        setListeners()
        observeState()
        binding.layoutBr.requestFocus()

        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back closes the whole activity instead of popping this fragment.
                requireActivity().finish()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    companion object {
        /**
         * This preference key is also used as the log tag.
         */
        const val SELECTED_LANGUAGE = "SELECTED_LANGUAGE"
    }
}
