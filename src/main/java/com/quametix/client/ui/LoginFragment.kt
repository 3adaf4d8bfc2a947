/*
 * The sign-in screen. The form starts from the remembered credentials; the login button hands the
 * fields to AuthService and, on success, MainActivity opens the dashboard, otherwise the
 * LicenseStatus message shows in the error container.
 */
package com.quametix.client.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.quametix.client.databinding.FragmentLoginBinding
import com.quametix.client.logging.LogRepository
import com.quametix.client.model.UserCredentials
import com.quametix.client.network.MarketClientController
import kotlinx.coroutines.launch

class LoginFragment : Fragment() {

    /**
     * _binding is set only between onCreateView and onDestroyView. The binding getter throws
     * outside that window, so code that can run after the view is gone must test _binding and not
     * read binding.
     */
    private var _binding: FragmentLoginBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is the process-wide controller, so its AuthService is the same one whose
        // currentLicense MainActivity reads to choose the dashboard on the next start.
        val authService = MarketClientController.getInstance(requireContext()).authService
        // The form is refilled from storage each time the view is created. The saved apiUrl has no
        // field on this screen and goes unchanged into the login request below.
        val saved = authService.loadSavedCredentials()
        binding.etUsername.setText(saved.username)
        binding.etPassword.setText(saved.password)
        binding.cbRememberMe.isChecked = saved.rememberMe

        binding.btnLogin.setOnClickListener {
            // The old error is hidden and the button disabled before the request starts, so a
            // second tap cannot start a parallel login while one is pending. The button is enabled
            // again only after an answer arrives.
            binding.errorContainer.visibility = View.GONE
            binding.progressLogin.visibility = View.VISIBLE
            binding.btnLogin.isEnabled = false
            // Null field text becomes an empty string. A blank form therefore still reaches
            // AuthService, and its LicenseStatus message is what the error container shows.
            val credentials = UserCredentials(
                username = binding.etUsername.text?.toString().orEmpty(),
                password = binding.etPassword.text?.toString().orEmpty(),
                apiUrl = saved.apiUrl,
                rememberMe = binding.cbRememberMe.isChecked
            )
            // The coroutine belongs to the view's lifecycle and is cancelled when the view is
            // destroyed. login can still return after onDestroyView has cleared the binding.
            viewLifecycleOwner.lifecycleScope.launch {
                val license = authService.login(credentials)
                // The view may be gone by the time the server answers.
                if (_binding == null) return@launch
                binding.progressLogin.visibility = View.GONE
                binding.btnLogin.isEnabled = true
                // On a valid license the dashboard replaces this fragment. The progress and button
                // resets above matter only for a refusal, or when the host activity is not
                // MainActivity.
                if (license.isValid) {
                    LogRepository.success("Giriş başarılı: ${license.username}", "Kimlik Doğrulama")
                    (activity as? MainActivity)?.navigateToDashboard()
                } else {
                    binding.tvErrorMessage.text = license.message
                    binding.errorContainer.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference stops the fragment from holding the destroyed view hierarchy
        // after its view is gone.
        _binding = null
    }
}
