/*
 * Builds the main screen after login. It shows the license header, lets the user pick private or
 * public mode, the capture scope and the server, starts or stops the tunnel, and streams the
 * activity log. Clicks only call into the shared MarketClientController, MainActivity or
 * LogRepository. The screen is redrawn by six collectors, one per flow, so the UI follows
 * controller state rather than the click that changed it. All binding access must fall between
 * onCreateView and onDestroyView, so collectors use the view lifecycle scope and the version check
 * tests _binding before writing.
 */
package com.quametix.client.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quametix.client.R
import com.quametix.client.databinding.FragmentDashboardBinding
import com.quametix.client.logging.LogRepository
import com.quametix.client.model.CaptureTargetMode
import com.quametix.client.model.ClientStatus
import com.quametix.client.network.AuthService
import com.quametix.client.network.MarketClientController
import com.quametix.client.vpn.AlbionVpnService
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class DashboardFragment : Fragment() {

    /**
     * Holds the view binding only while the view exists. It is cleared in onDestroyView so the
     * fragment does not keep the old view tree.
     */
    private var _binding: FragmentDashboardBinding? = null
    /**
     * Throws if read outside the view lifecycle, so code that may run after the view is gone must
     * check _binding instead.
     */
    private val binding get() = _binding!!

    /**
     * Created with the fragment, so it outlives a single view and is reattached each time
     * onViewCreated runs.
     */
    private val logAdapter = LogAdapter()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDashboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        val controller = MarketClientController.getInstance(ctx)
        // May be null, and each header field below falls back to a default. For example, no
        // license shows "0 Gün Kaldı" and the free member badge.
        val license = controller.authService.currentLicense

        // Header
        binding.tvUsernameHeader.text = license?.username ?: "Kullanıcı"
        binding.tvPremiumBadge.text = if (license?.isPremium == true) "👑 PREMIUM (VIP)" else "ÜCRETSİZ ÜYE"
        binding.tvRemainingDays.text = "${license?.remainingDays ?: 0} Gün Kaldı"
        binding.tvVersionBadge.text = "mobile ${AuthService.CLIENT_VERSION}"

        // Log RecyclerView
        val layoutManager = LinearLayoutManager(requireContext())
        binding.rvLogs.layoutManager = layoutManager
        binding.rvLogs.adapter = logAdapter
        binding.rvLogs.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Log listesi kaydırılırken dış ScrollView'in dokunuşu almasını engelle
                rv.parent.requestDisallowInterceptTouchEvent(true)
                // Returning false leaves the event to the list's own scrolling; the listener only
                // stops the parent from taking the gesture.
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })

        // Albion yüklüyse ve başlatılabiliyorsa aç düğmesini göster.
        val installedAlbionPackage = AlbionVpnService.findInstalledAlbionPackage(requireContext())
        // The button keeps its layout visibility unless a package is found and it has a launch
        // intent; only then is it shown and wired.
        if (installedAlbionPackage != null) {
            val launcherIntent = requireContext().packageManager
                .getLaunchIntentForPackage(installedAlbionPackage)
            if (launcherIntent != null) {
                binding.btnLaunchAlbion.visibility = View.VISIBLE
                binding.btnLaunchAlbion.setOnClickListener {
                    startActivity(launcherIntent)
                }
            }
        }

        setupInteractions(controller)
        observeFlows(controller, layoutManager)

        // Sürüm güncellemesi kontrolü
        checkMobileVersionAsync(controller)
    }

    private fun setupInteractions(controller: MarketClientController) {
        binding.cardPrivateMode.setOnClickListener {
            // Only reports the choice; the card backgrounds change when isPrivateMode emits.
            controller.setPrivateMode(true)
        }

        binding.cardPublicMode.setOnClickListener {
            controller.setPrivateMode(false)
        }

        binding.switchAllTraffic.setOnCheckedChangeListener { _, isChecked ->
            controller.setCaptureTargetMode(
                if (isChecked) CaptureTargetMode.ALL_TRAFFIC else CaptureTargetMode.ALBION_ONLY
            )
        }

        // Start and stop go through MainActivity. If the host is another activity, the as? cast
        // yields null and the click does nothing.
        binding.btnStartClient.setOnClickListener {
            (activity as? MainActivity)?.requestStartVpn()
        }

        binding.btnStopClient.setOnClickListener {
            (activity as? MainActivity)?.requestStopVpn()
        }

        binding.btnClearLogs.setOnClickListener {
            // Clearing comes first so the notice below is written after the wipe and is not
            // removed by it.
            LogRepository.clear()
            LogRepository.info("Aktivite kayıtları temizlendi.", "Arayüz")
        }

        binding.btnLogout.setOnClickListener {
            // Bağlanırken / dinlerken çıkış yapılıyorsa önce ağ tünelini durdur.
            val st = controller.status.value
            if (st == ClientStatus.LISTENING || st == ClientStatus.CONNECTING) {
                (activity as? MainActivity)?.requestStopVpn()
            }
            // Logout runs after the stop request and before navigation, so the login screen is
            // reached with the session already ended.
            controller.authService.logout()
            LogRepository.info("Oturum kapatıldı.", "Kimlik Doğrulama")
            (activity as? MainActivity)?.navigateToLogin()
        }

        binding.tvServerName.setOnClickListener {
            // servers and labels are parallel arrays. The dialog's index picks the stored value,
            // so index 2 stores Americas while showing Americas (West).
            val servers = arrayOf("Auto", "Europe", "Americas", "Asia")
            val labels = arrayOf("Otomatik (IP)", "Europe", "Americas (West)", "Asia (East)")
            // indexOf gives -1 for a value not in the list, and coerceAtLeast turns that into 0,
            // preselecting Auto.
            val currentIndex = servers.indexOf(controller.serverOverride.value).coerceAtLeast(0)

            AlertDialog.Builder(requireContext())
                .setTitle("Albion Sunucu Seçimi")
                .setSingleChoiceItems(labels, currentIndex) { dialog, which ->
                    controller.setServerOverride(servers[which])
                    // Dismissing on selection makes the list a one-tap picker with no OK button.
                    dialog.dismiss()
                }
                .setNegativeButton("İptal", null)
                .show()
        }

        binding.tvVersionBadge.setOnClickListener {
            LogRepository.info("Güncelleme kontrol ediliyor...", "Güncelleme")
            (activity as? MainActivity)?.triggerUpdateCheckNow()
        }
    }

    private fun observeFlows(controller: MarketClientController, logLayoutManager: LinearLayoutManager) {
        // Yüklü paket tespiti
        val detectedAlbionPackage = AlbionVpnService.findInstalledAlbionPackage(requireContext())

        // Each collector runs only while the view is at least started and is cancelled with the
        // view, so binding is valid inside it.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            controller.status.collect { status ->
                val isListening = status == ClientStatus.LISTENING
                val isConnecting = status == ClientStatus.CONNECTING

                // Buton durumlarını güncelle
                binding.btnStartClient.isEnabled = !isListening && !isConnecting
                // Start and stop are exclusive: LISTENING and CONNECTING both count as running,
                // and the capture switch is locked in the same states.
                binding.btnStopClient.isEnabled = isListening || isConnecting
                binding.switchAllTraffic.isEnabled = !isListening && !isConnecting

                binding.tvStatusText.text = status.displayText
                // Durum rengini nokta ve çerçeveye programatik olarak uygula
                val colorInt = status.colorHex.toInt()
                // mutate() gives this view its own drawable state, so recolouring does not alter
                // other views sharing the background. A background that is not a GradientDrawable
                // is skipped.
                val dotBg = binding.statusDot.background?.mutate() as? GradientDrawable
                dotBg?.setColor(colorInt)

                // stroke (çerçeve) için de aynı renk kullan
                val pillBg = binding.statusPill.background?.mutate() as? GradientDrawable
                pillBg?.let {
                    // Stroke width is 1.5 dp in pixels, never below 2 px. Density 1.0 gives 1,
                    // raised to 2; density 3.0 gives 4.
                    it.setStroke((resources.displayMetrics.density * 1.5f).toInt().coerceAtLeast(2), colorInt)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            controller.isPrivateMode.collect { isPrivate ->
                val selectedDrawable = R.drawable.bg_mode_selected
                val unselectedDrawable = R.drawable.bg_mode_unselected

                // The two cards always get opposite backgrounds, so exactly one looks selected.
                binding.cardPrivateMode.setBackgroundResource(if (isPrivate) selectedDrawable else unselectedDrawable)
                binding.cardPublicMode.setBackgroundResource(if (isPrivate) unselectedDrawable else selectedDrawable)
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            controller.captureTargetMode.collect { mode ->
                val isAll = mode == CaptureTargetMode.ALL_TRAFFIC
                // Detection ran once when observeFlows started, so installing or removing Albion
                // while the screen is open is not reflected.
                val albionInstalled = detectedAlbionPackage != null

                // Albion yüklü değilse hem açıklayıcı satırı hem toggle'ı gizle.
                if (!albionInstalled) {
                    binding.tvCaptureTargetInfo.visibility = View.GONE
                    binding.switchAllTraffic.visibility = View.GONE
                    binding.tvAlbionMissingNotice.visibility = View.VISIBLE
                    // Setting isChecked fires the listener from setupInteractions when the state
                    // changes. When Albion is missing, this pushes ALL_TRAFFIC into the
                    // controller.
                    binding.switchAllTraffic.isChecked = true
                } else {
                    binding.tvCaptureTargetInfo.visibility = View.VISIBLE
                    binding.switchAllTraffic.visibility = View.VISIBLE
                    binding.tvAlbionMissingNotice.visibility = View.GONE

                    binding.switchAllTraffic.isChecked = isAll
                    binding.tvCaptureTargetInfo.text = if (isAll) "Tüm TCP Trafiği" else "Sadece Albion Online"
                    binding.tvCaptureTargetInfo.setTextColor(if (isAll) 0xFF64B5F6.toInt() else 0xFFDDA15E.toInt())
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            controller.connectionNotice.collect { notice ->
                if (notice.isBlank()) {
                    binding.tvConnectionNotice.text = ""
                    binding.tvConnectionNotice.visibility = View.GONE
                } else {
                    binding.tvConnectionNotice.text = notice
                    binding.tvConnectionNotice.visibility = View.VISIBLE
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            controller.stats.collect { stats ->
                binding.tvServerName.text = stats.server
                binding.tvPlayerName.text = "Oyuncu: ${stats.playerName}"
                binding.tvLocationName.text = "Konum: ${stats.location}"
                binding.tvOffersCount.text = "Satış teklifleri: ${stats.marketOffersCount}"
                binding.tvRequestsCount.text = "Alış talepleri: ${stats.marketRequestsCount}"
                binding.tvGoldCount.text = "Altın verileri: ${stats.goldHistoriesCount}"
                binding.tvSuccessCount.text = "Başarılı: ${stats.successCount}"
                binding.tvNetworkFooter.text = stats.activeInterface
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            LogRepository.logs.collect { logList ->
                logAdapter.submitList(ArrayList(logList)) {
                    val lastPosition = logAdapter.itemCount - 1
                    // Scrolls to the newest entry only when there are at least two items. With 5
                    // items it scrolls to position 4; a single item leaves the list as is.
                    if (lastPosition > 0) {
                        logLayoutManager.scrollToPositionWithOffset(lastPosition, 0)
                    }
                }
            }
        }
    }

    private fun checkMobileVersionAsync(controller: MarketClientController) {
        viewLifecycleOwner.lifecycleScope.launch {
            // The result is used as the server's version string; null leaves the badge unchanged.
            val newVer = controller.authService.checkServerReachable()
            // The coroutine can finish after the view is gone, so isAdded and _binding are checked
            // before binding is touched. A matching version keeps the plain badge.
            if (isAdded && _binding != null && newVer != null && newVer != AuthService.CLIENT_VERSION) {
                binding.tvVersionBadge.text = "mobile ${AuthService.CLIENT_VERSION} (new: $newVer)"
                binding.tvVersionBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.amber_gold))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference here matches the view lifecycle that every collector is tied to.
        _binding = null
    }
}
