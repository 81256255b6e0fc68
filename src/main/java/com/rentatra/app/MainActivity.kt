/*
 * Shows a shopping site in a WebView and lays a full-screen panel over it for building a try-on
 * outfit and asking for an AI-generated wearing image. After each page load on the site's host, a
 * script is injected that adds a floating button; tapping it scrapes the page into JSON and calls
 * Bridge.openPanel, which stores the JSON in current and renders it through showCurrent. The user
 * corrects category, size and color chips, and addToOutfit keeps one item per category in outfit,
 * which is persisted as JSON in shared preferences next to height, waist and API key. generate and
 * startUpdate pass snapshots plus this activity to GenerateTask and UpdateTask on worker threads,
 * while checkUpdate runs once at startup.
 */
package com.rentatra.app

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * ZOZO閲覧 + 試着パネル。
 * WebViewで公式ZOZOを開き、画面上に「試着」ボタンを重ね描きする
 * （onPageFinished で再注入）。
 */
class MainActivity : Activity() {

    /**
     * Created inside buildUi, so setupWeb and every later use must run after buildUi.
     */
    private lateinit var web: WebView
    /**
     * Overlay that covers the WebView; it is only shown or hidden through visibility, never
     * removed, so the page behind keeps its state.
     */
    private lateinit var panel: ScrollView

    private lateinit var currentText: TextView
    private lateinit var curImg: ImageView
    private lateinit var curName: TextView
    private lateinit var curPrice: TextView
    private lateinit var curRec: TextView
    private lateinit var colorRow: LinearLayout
    private lateinit var colorEmpty: TextView
    private lateinit var outfitRow: LinearLayout
    private lateinit var outfitText: TextView
    private lateinit var outfitEmpty: TextView
    /**
     * Left non-private, unlike the other views, so code outside the class that holds this activity
     * can reach them; like every lateinit view here they are assigned in buildPanel and throw if
     * read before it runs.
     */
    lateinit var resultImg: ImageView
    lateinit var statusText: TextView
    lateinit var updateBtn: Button

    /**
     * Latest scraped page JSON from Bridge.openPanel; null until the first tap, and read by
     * showCurrent and addToOutfit.
     */
    private var current: JSONObject? = null
    /**
     * Written from the checkUpdate worker thread only when the remote version is newer;
     * startUpdate does nothing while it is null.
     */
    private var updateInfo: JSONObject? = null
    /**
     * saveResult treats null as "nothing generated yet".
     */
    var lastBitmap: Bitmap? = null

    /**
     * Must equal one of the chip labels exactly, otherwise no chip is painted as selected;
     * showCurrent overwrites it with a guess from the product name.
     */
    private var selectedCat = "トップス"
    private var selectedSize = "L"
    /**
     * Chip buttons keyed by their label text, filled by chipRow and repainted by paintChips.
     */
    private val catButtons = mutableMapOf<String, Button>()
    private val sizeButtons = mutableMapOf<String, Button>()
    /**
     * Empty until buildColorChips runs; it can hold a color that has no button when the page
     * yielded no color list.
     */
    private var selectedColor = ""
    private val colorButtons = mutableMapOf<String, Button>()

    /**
     * Holds at most one object per category because addToOutfit replaces same-category entries;
     * stored under the "outfit" preference key.
     */
    private var outfit = JSONArray()
    private lateinit var heightEdit: EditText
    private lateinit var waistEdit: EditText
    private lateinit var keyEdit: EditText

    /**
     * Keys used in this class: "outfit", "height", "waist" and "apiKey".
     */
    private val prefs by lazy { getSharedPreferences("tryon", Context.MODE_PRIVATE) }
    /**
     * Recomputed on each access but always the same path in app-private storage; onActivityResult
     * overwrites it and generate checks that it exists.
     */
    val photoFile: File get() = File(filesDir, "me.jpg")

    // ---------- ライフサイクル ----------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A corrupt or non-array saved value falls back to an empty outfit instead of crashing
        // startup.
        outfit = try {
            JSONArray(prefs.getString("outfit", "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        // Order matters: buildUi assigns web and every view, setupWeb needs web, refreshOutfit
        // needs outfitRow, and checkUpdate later posts to updateBtn.
        buildUi()
        setupWeb()
        web.loadUrl("https://zozo.jp/")
        refreshOutfit()
        checkUpdate()
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(6) = 16.5, which becomes 16 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ---------- UI（コード生成） ----------

    private fun buildUi() {
        // A FrameLayout stacks the panel on top of the bar and WebView, so showing the panel hides
        // the page without unloading it.
        val root = FrameLayout(this)

        val main = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // 上部バー
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.rgb(17, 17, 17))
            setPadding(dp(6), dp(6), dp(6), dp(6))
        }
        // Zero width with weight 1 makes the three bar buttons share the width equally.
        fun barBtn(t: String, onClick: () -> Unit) = Button(this).apply {
            text = t; setTextColor(Color.WHITE); setBackgroundColor(Color.rgb(34, 34, 34))
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setOnClickListener { onClick() }
        }
        // With no history the tap does nothing.
        bar.addView(barBtn("← 戻る") { if (web.canGoBack()) web.goBack() })
        bar.addView(barBtn("ZOZO") { web.loadUrl("https://zozo.jp/") })
        bar.addView(barBtn("試着パネル") { panel.visibility = View.VISIBLE })
        main.addView(bar)

        web = WebView(this)
        // Height 0 with weight 1 lets the WebView take all the space left under the bar.
        main.addView(web, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        root.addView(main)

        panel = buildPanel()
        // Starts hidden; the bar button or Bridge.openPanel shows it.
        panel.visibility = View.GONE
        root.addView(panel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        setContentView(root)
    }

    // ---- スタイルビルダー ----

    private fun label(text: String, size: Float = 14f, bold: Boolean = false) =
        TextView(this).apply {
            // Default padding is 10dp above and 4dp below; callers needing tighter spacing call
            // setPadding afterwards.
            this.text = text; textSize = size; setTextColor(Color.rgb(17, 17, 17))
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(10), 0, dp(4))
        }

    /**
     * Radius is in dp; callers pass 999, far more than half any button height here, which gives
     * pill-shaped ends.
     */
    private fun rounded(color: Int, radiusDp: Int = 18) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radiusDp).toFloat()
    }

    /**
     * White rounded block with a 14dp bottom margin so stacked cards are spaced, plus a small
     * elevation shadow.
     */
    private fun card(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(Color.WHITE, 20)
        setPadding(dp(16), dp(14), dp(16), dp(16))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(0, 0, 0, dp(14)) }
        elevation = dp(2).toFloat()
    }

    /** ピル型セレクタ。選択中は黒で表す */
    private fun chipRow(
        options: List<String>,
        selected: () -> String,
        onPick: (String) -> Unit,
        store: MutableMap<String, Button>
    ): HorizontalScrollView {
        // Each option becomes one button stored in store under its own text; a tap calls onPick,
        // which callers use to set the field and repaint.
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        for (opt in options) {
            val b = Button(this).apply {
                text = opt; textSize = 14f
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(42)
                ).apply { setMargins(0, 0, dp(8), 0) }
                setPadding(dp(16), 0, dp(16), 0)
                setOnClickListener { onPick(opt) }
            }
            store[opt] = b
            row.addView(b)
        }
        row.tag = Runnable { chipPaint(store, selected) }
        // First paint so the default selection already shows black before any tap.
        chipPaint(store, selected)
        return HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; addView(row)
        }
    }

    /**
     * Calls selected() for each button, so the result reflects the field's value at the moment of
     * painting.
     */
    private fun chipPaint(store: MutableMap<String, Button>, selected: () -> String) {
        for ((k, b) in store) {
            val on = k == selected()
            b.background = rounded(if (on) Color.rgb(17, 17, 17) else Color.rgb(238, 238, 236), 999)
            b.setTextColor(if (on) Color.WHITE else Color.rgb(60, 60, 60))
        }
    }

    /**
     * Repaints all three chip groups together; it must be called after any selection change,
     * including the ones showCurrent makes without a tap.
     */
    private fun paintChips() {
        for ((k, b) in catButtons) {
            val on = k == selectedCat
            b.background = rounded(if (on) Color.rgb(17, 17, 17) else Color.rgb(238, 238, 236), 999)
            b.setTextColor(if (on) Color.WHITE else Color.rgb(60, 60, 60))
        }
        for ((k, b) in sizeButtons) {
            val on = k == selectedSize
            b.background = rounded(if (on) Color.rgb(17, 17, 17) else Color.rgb(238, 238, 236), 999)
            b.setTextColor(if (on) Color.WHITE else Color.rgb(60, 60, 60))
        }
        for ((k, b) in colorButtons) {
            val on = k == selectedColor
            b.background = rounded(if (on) Color.rgb(17, 17, 17) else Color.rgb(238, 238, 236), 999)
            b.setTextColor(if (on) Color.WHITE else Color.rgb(60, 60, 60))
        }
    }

    /** カラーボタンを動的に作る */
    private fun buildColorChips(colors: List<String>, currentColor: String) {
        // Drops the previous product's buttons and map entries so their colors cannot remain
        // selectable.
        colorRow.removeAllViews()
        colorButtons.clear()
        // && binds tighter than ||. With colors [ブラック, ネイビー]: currentColor ネイビー keeps ネイビー, currentColor レッド
        // falls back to ブラック; with an empty list the page's current value is kept, even if empty.
        selectedColor = if (currentColor.isNotEmpty() && colors.contains(currentColor) || colors.isEmpty()) currentColor
                        else colors.first()
        colorEmpty.visibility = if (colors.isEmpty()) View.VISIBLE else View.GONE
        if (colors.isEmpty()) {
            // With no chips, the page's own color is shown as text when there is one.
            colorEmpty.text = if (currentColor.isNotEmpty()) "選択中: $currentColor"
                              else "カラーが拾えなかった。商品画像の色で生成するよ。"
        }
        for (c in colors) {
            val b = Button(this).apply {
                text = c; textSize = 14f
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(42)
                ).apply { setMargins(0, 0, dp(8), 0) }
                setPadding(dp(16), 0, dp(16), 0)
                // Tapping sets the field and repaints every group, which moves the black
                // highlight.
                setOnClickListener { selectedColor = c; paintChips() }
            }
            colorButtons[c] = b
            colorRow.addView(b)
        }
        paintChips()
    }

    /**
     * Full-width 54dp button with a 12dp top margin.
     */
    private fun primaryButton(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text; textSize = 16f; setTypeface(typeface, Typeface.BOLD)
        setTextColor(Color.WHITE)
        background = rounded(Color.rgb(17, 17, 17), 999)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(54)
        ).apply { setMargins(0, dp(12), 0, 0) }
        setOnClickListener { onClick() }
    }

    private fun ghostButton(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text; textSize = 14f
        setTextColor(Color.rgb(17, 17, 17))
        background = rounded(Color.rgb(238, 238, 236), 999)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(46)
        ).apply { setMargins(0, dp(10), 0, 0) }
        setOnClickListener { onClick() }
    }

    /**
     * numeric is tested first, so it wins if both flags are true; TYPE_CLASS_NUMBER without flags
     * accepts only plain digits.
     */
    private fun styledInput(hint: String, numeric: Boolean = false, password: Boolean = false) =
        EditText(this).apply {
            this.hint = hint; textSize = 15f
            background = rounded(Color.rgb(244, 244, 242), 12)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, dp(6), 0, dp(4)) }
            inputType = when {
                numeric -> android.text.InputType.TYPE_CLASS_NUMBER
                password -> android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                else -> android.text.InputType.TYPE_CLASS_TEXT
            }
        }

    private fun buildPanel(): ScrollView {
        // Extra bottom padding keeps the last card off the screen edge when scrolled to the end.
        val p = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(244, 244, 242)) // 柔らかいグレー背景
            setPadding(dp(16), dp(14), dp(16), dp(28))
        }

        // ヘッダ
        val head = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        // Weight 1 on the title pushes the close button to the right edge.
        val title = label("試着イメージ", 22f, bold = true).apply {
            setPadding(0, 0, 0, 0)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        head.addView(title)
        head.addView(Button(this).apply {
            text = "✕ 閉じる"
            background = rounded(Color.WHITE, 999)
            setTextColor(Color.rgb(17, 17, 17))
            // panel is assigned only after buildPanel returns, but the listener reads it at click
            // time, so this works.
            setOnClickListener { panel.visibility = View.GONE }
        })
        p.addView(head)
        p.addView(label("ZOZOで気になった服を、そのまま着てみる。", 13f).apply {
            setTextColor(Color.rgb(120, 120, 120))
            setPadding(0, dp(2), 0, dp(14))
        })

        // 更新バー（検出時のみ表示）
        updateBtn = primaryButton("新しいバージョンがあります。タップで更新") { startUpdate() }
        updateBtn.visibility = View.GONE
        // Replaces primaryButton's 12dp top margin with a 14dp bottom margin, since this button
        // sits directly under the header.
        updateBtn.layoutParams = (updateBtn.layoutParams as LinearLayout.LayoutParams).apply {
            setMargins(0, 0, 0, dp(14))
        }
        p.addView(updateBtn)

        // 生成結果カード
        val resultCard = card().apply {
            addView(label("着用イメージ", 15f, bold = true).apply {
                setPadding(0, 0, 0, dp(8))
            })
            resultImg = ImageView(this@MainActivity).apply {
                adjustViewBounds = true
                background = rounded(Color.rgb(238, 238, 236), 16)
                // Reserves space so the card keeps its size before any image exists.
                minimumHeight = dp(280)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            addView(resultImg)
            // generate writes its progress message here.
            statusText = label("コーデを作って「AI生成」を押してね。", 13f).apply {
                setTextColor(Color.rgb(120, 120, 120))
            }
            addView(statusText)
            addView(primaryButton("AI生成") { generate() })
            addView(ghostButton("生成画像を保存") { saveResult() })
        }
        p.addView(resultCard)

        // 現在の商品カード
        val curCard = card().apply {
            addView(label("いま見ている商品", 15f, bold = true).apply {
                setPadding(0, 0, 0, dp(8))
            })
            curImg = ImageView(this@MainActivity).apply {
                adjustViewBounds = true
                background = rounded(Color.rgb(250, 250, 248), 16)
                minimumHeight = dp(220)
                scaleType = ImageView.ScaleType.CENTER_CROP
                // Hidden until loadImageInto receives a non-empty image URL.
                visibility = View.GONE
            }
            addView(curImg)
            curName = label("商品ページで右下の「試着」ボタンを押してね。", 16f, bold = true)
            addView(curName)
            curPrice = label("", 18f, bold = true)
            addView(curPrice)
            curRec = label("", 13f).apply {
                setTextColor(Color.rgb(40, 70, 160))
                background = rounded(Color.rgb(240, 244, 255), 12)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                visibility = View.GONE
            }
            addView(curRec)
            // 寸法があれば参考表示
            currentText = label("", 12f).apply { setTextColor(Color.rgb(130, 130, 130)) }
            addView(currentText)

            // カテゴリ（ページから推定、ここで修正）
            addView(label("カテゴリ", 13f, bold = true))
            // The lambdas read the fields at paint time, so programmatic changes show after
            // paintChips.
            addView(chipRow(
                listOf("トップス", "ボトムス", "アウター", "シューズ", "その他"),
                { selectedCat }, { selectedCat = it; paintChips() }, catButtons
            ))

            // サイズ
            addView(label("サイズ", 13f, bold = true))
            addView(chipRow(
                listOf("S", "M", "L", "XL", "フリー"),
                { selectedSize }, { selectedSize = it; paintChips() }, sizeButtons
            ))

            // カラーは商品ごとに違うので動的に作る（まずはプレースホルダ）
            addView(label("カラー", 13f, bold = true))
            // Placeholder that buildColorChips hides or rewrites once a product is shown.
            colorEmpty = label("商品ページを開くとカラーが並ぶよ。", 13f).apply {
                setTextColor(Color.rgb(140, 140, 140))
            }
            addView(colorEmpty)
            colorRow = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.HORIZONTAL }
            addView(HorizontalScrollView(this@MainActivity).apply {
                isHorizontalScrollBarEnabled = false; addView(colorRow)
            })

            addView(primaryButton("＋ コーデに追加") { addToOutfit() })
        }
        p.addView(curCard)

        // コーデカード
        val outfitCard = card().apply {
            addView(label("コーデ", 15f, bold = true).apply {
                setPadding(0, 0, 0, dp(8))
            })
            outfitEmpty = label("まだ何も入ってない。", 13f).apply {
                setTextColor(Color.rgb(140, 140, 140))
            }
            addView(outfitEmpty)
            outfitRow = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.HORIZONTAL }
            addView(HorizontalScrollView(this@MainActivity).apply {
                isHorizontalScrollBarEnabled = false; addView(outfitRow)
            })
            outfitText = label("", 12f).apply { setTextColor(Color.rgb(100, 100, 100)) }
            addView(outfitText)
            // Replaces the array with an empty one, persists it and rebuilds the row.
            addView(ghostButton("コーデを空にする") {
                outfit = JSONArray(); saveOutfit(); refreshOutfit()
            })
        }
        p.addView(outfitCard)

        // 設定カード（写真・身長・APIキー）
        val settingCard = card().apply {
            addView(label("設定", 15f, bold = true).apply { setPadding(0, 0, 0, dp(4)) })
            addView(ghostButton("自分の全身写真を選ぶ") {
                // Request code 1001 must match the check in onActivityResult.
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                }, 1001)
            })
            addView(label("身長（cm）", 13f, bold = true))
            heightEdit = styledInput("例: 170", numeric = true)
            // The fields are filled from prefs, but edits are written back only on Save;
            // showCurrent and generate read prefs, so unsaved edits have no effect.
            heightEdit.setText(prefs.getString("height", ""))
            addView(heightEdit)
            addView(label("ウエスト（cm・任意）", 13f, bold = true))
            waistEdit = styledInput("例: 72", numeric = true)
            waistEdit.setText(prefs.getString("waist", ""))
            addView(waistEdit)
            addView(label("Gemini APIキー（この端末内にだけ保存）", 13f, bold = true))
            keyEdit = styledInput("AIza...", password = true)
            keyEdit.setText(prefs.getString("apiKey", ""))
            addView(keyEdit)
            addView(primaryButton("設定を保存") {
                // Trimmed so stray spaces don't break the toIntOrNull height parse or the key
                // check.
                prefs.edit()
                    .putString("height", heightEdit.text.toString().trim())
                    .putString("waist", waistEdit.text.toString().trim())
                    .putString("apiKey", keyEdit.text.toString().trim())
                    .apply()
                toast("設定を保存したよ。")
            })
            addView(
                label(
                    "APIキーはGoogle AI Studioで作れる。生成1回あたり数円程度の従量課金" +
                    "（無料枠内なら0円の場合もある）。" +
                    "生成時、写真と商品画像はGoogleのGemini APIへ送信される。" +
                    "写真・キー・コーデはこの端末内だけに保存される。", 12f
                )
            )
            addView(
                label(
                    "本アプリはZOZOの公式製品ではありません。" +
                    "生成画像はイメージです。", 12f
                )
            )
        }
        p.addView(settingCard)

        return ScrollView(this).apply { addView(p) }
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    // ---------- WebView ----------

    private fun setupWeb() {
        // Cookies are accepted so the site session survives across page loads.
        CookieManager.getInstance().setAcceptCookie(true)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            // A fixed mobile browser user agent, so the site serves its mobile layout.
            userAgentString = "Mozilla/5.0 (Linux; Android 14; Pixel 8) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
        }
        // The name must match AndroidBridge.openPanel in INJECT_JS.
        web.addJavascriptInterface(Bridge(), "AndroidBridge")
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // http and https stay inside the WebView (false); any other scheme goes to
                // whatever app handles it, and true stops the WebView from loading it; with no
                // handler the exception is swallowed.
                if (url.startsWith("http://") || url.startsWith("https://")) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // SPA等で消された場合に備え、ページ読込のたびに再注入
                if (isZozoUrl(url)) view.evaluateJavascript(INJECT_JS, null)
            }
        }
    }

    private fun isZozoUrl(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme == "https" && (host == "zozo.jp" || host.endsWith(".zozo.jp"))
    }

    // ---------- 商品表示・コーデ ----------

    private fun loadImageInto(view: ImageView, url: String) {
        // An empty URL hides the view instead of loading anything.
        if (url.isEmpty()) { view.visibility = View.GONE; return }
        view.visibility = View.VISIBLE
        // download does blocking network I/O, so it runs on a worker thread and posts the bitmap
        // back; any failure is ignored and the view keeps its previous content.
        thread {
            try {
                val (b, _) = download(url)
                val bmp = BitmapFactory.decodeByteArray(b, 0, b.size)
                if (bmp != null) runOnUiThread { view.setImageBitmap(bmp) }
            } catch (_: Exception) {}
        }
    }

    private fun showCurrent() {
        val j = current ?: return
        // For non-product pages the card is reset to a hint and nothing else is changed.
        if (!j.optBoolean("isProduct")) {
            curName.text = "商品ページじゃないみたい"
            currentText.text = "商品ページで「試着」を押してみて。"
            curImg.visibility = View.GONE
            curPrice.text = ""; curRec.visibility = View.GONE
            return
        }
        loadImageInto(curImg, j.optString("image"))

        val brand = j.optString("brand")
        val name = j.optString("name")
        // Brand and name are stacked on separate lines, and empty parts are dropped.
        curName.text = listOf(brand, name).filter { it.isNotEmpty() }.joinToString("\n")
        curPrice.text = j.optString("price")

        // 寸法（ページにあれば）
        val dims = j.optString("dimensions")
        currentText.text = if (dims.isNotEmpty()) "寸法: " + dims else ""

        // サイズ推奨: 身長目安に最初に当てはまるサイズを選ぶ
        val h = prefs.getString("height", "")?.toIntOrNull()
        val hg = j.optString("heightGuide")
        var rec = ""
        if (h != null && hg.isNotEmpty()) {
            // For "S：155cm～165cm、M：165cm～175cm、L：180cm～" and height 170, S (155..165) fails and M
            // (165..175) matches; a missing lower bound counts as 0 and a missing upper as 999.
            val re = Regex("(XS|S|M|L|XL)\\s*[:：]\\s*(?:(\\d{3})\\s*cm)?\\s*[～~]\\s*(?:(\\d{3})\\s*cm)?")
            for (m in re.findAll(hg)) {
                val lo = m.groupValues[2].toIntOrNull() ?: 0
                val hi = m.groupValues[3].toIntOrNull() ?: 999
                // Ranges are inclusive and the first hit wins: height 165 gives S above. The size
                // chip is also moved to the recommended size.
                if (h in lo..hi) { rec = "おすすめ ${m.groupValues[1]}サイズ（身長目安 ${h}cm）"; selectedSize = m.groupValues[1]; break }
            }
        }
        if (rec.isNotEmpty()) { curRec.text = rec; curRec.visibility = View.VISIBLE } else curRec.visibility = View.GONE

        // カラー候補（ページから拾えたもの）
        val candidates = mutableListOf<String>()
        // optString turns any non-string entry into text; empty entries are filtered out and
        // duplicates removed before the chips are built.
        j.optJSONArray("colors")?.let { arr ->
            for (i in 0 until arr.length()) candidates += arr.optString(i)
        }
        buildColorChips(candidates.filter { it.isNotEmpty() }.distinct(), j.optString("color"))

        // Checked in order, so a name with both デニム and ジャケット becomes ボトムス; names with no keyword
        // default to トップス.
        selectedCat = when {
            Regex("パンツ|デニム|スカート|ショーツ|ボトム").containsMatchIn(name) -> "ボトムス"
            Regex("ジャケット|コート|ブルゾン|アウター|ダウン").containsMatchIn(name) -> "アウター"
            Regex("スニーカー|シューズ|ブーツ|サンダル|靴").containsMatchIn(name) -> "シューズ"
            else -> "トップス"
        }
        // Repaints here because category and size may have changed without a tap.
        paintChips()
    }

    private fun addToOutfit() {
        val j = current
        if (j == null || !j.optBoolean("isProduct")) { toast("先に商品ページで「試着」を押してね。"); return }
        // The string round trip makes a separate copy, so later changes to current don't reach
        // stored items; the chosen category, size and color are added to the copy.
        val item = JSONObject(j.toString()).apply {
            put("category", selectedCat); put("size", selectedSize); put("color", selectedColor)
        }
        // Rebuilds the array without entries of the same category and appends the new item: [トップス,
        // ボトムス] plus a new トップス gives [ボトムス, new トップス].
        val next = JSONArray()
        for (i in 0 until outfit.length()) {
            val o = outfit.getJSONObject(i)
            if (o.optString("category") != item.optString("category")) next.put(o)
        }
        next.put(item)
        outfit = next
        saveOutfit(); refreshOutfit()
        toast("${item.optString("category")}に追加したよ。")
    }

    /**
     * apply() writes asynchronously; the in-memory array stays the working copy.
     */
    private fun saveOutfit() = prefs.edit().putString("outfit", outfit.toString()).apply()

    private fun refreshOutfit() {
        // Full rebuild on each call; each thumbnail loads on its own thread through loadImageInto.
        outfitRow.removeAllViews()
        outfitEmpty.visibility = if (outfit.length() == 0) View.VISIBLE else View.GONE
        val cats = mutableListOf<String>()
        for (i in 0 until outfit.length()) {
            val o = outfit.getJSONObject(i)
            cats += "${o.optString("category")} ${o.optString("size")}サイズ"
            // サムネ
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(dp(92), ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { setMargins(0, 0, dp(10), 0) }
            }
            val thumb = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    dp(92), dp(116)
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = rounded(Color.rgb(238, 238, 236), 14)
                clipToOutline = true
            }
            cell.addView(thumb)
            loadImageInto(thumb, o.optString("image"))
            cell.addView(label(
                "${o.optString("category")}・${o.optString("size")}", 12f, bold = true
            ).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(4), 0, 0)
            })
            outfitRow.addView(cell)
        }
        outfitText.text = if (cats.isEmpty()) "" else cats.joinToString("　")
    }

    // ---------- 写真 ----------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            val uri = data?.data ?: return
            try {
                // The picked image is copied into app-private storage, overwriting any earlier
                // photo, so later steps don't depend on the picker's URI.
                contentResolver.openInputStream(uri)?.use { input ->
                    photoFile.outputStream().use { out -> input.copyTo(out) }
                }
                toast("写真を保存したよ。")
            } catch (e: Exception) { toast("写真を保存できなかった。") }
        }
    }

    override fun onBackPressed() {
        when {
            // Back closes the panel first, then walks WebView history, and only then leaves the
            // activity.
            panel.visibility == View.VISIBLE -> panel.visibility = View.GONE
            web.canGoBack() -> web.goBack()
            else -> super.onBackPressed()
        }
    }

    // ---------- 更新 ----------

    private fun currentVersionCode(): Long = try {
        // Any failure gives 0, so any positive remote versionCode counts as newer.
        packageManager.getPackageInfo(packageName, 0).longVersionCode
    } catch (e: Exception) {
        0L
    }

    private fun checkUpdate() {
        // Runs once per onCreate on a worker thread; every network or parse error is ignored and
        // no prompt appears.
        thread {
            try {
                val conn = URL(System.getProperty("rentatra.updateUrl", "https://updates.example/version.json")).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                // Asks caches to return a fresh copy rather than an old version file.
                conn.setRequestProperty("Cache-Control", "no-cache")
                if (conn.responseCode == 200) {
                    val info = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    // A missing versionCode reads as 0, which never exceeds the installed code, so
                    // nothing is offered.
                    if (info.optLong("versionCode") > currentVersionCode()) {
                        // Set before the UI post, so a tap on the revealed button always finds it.
                        updateInfo = info
                        runOnUiThread {
                            updateBtn.text = "v${info.optString("versionName")} があります。タップで更新"
                            updateBtn.visibility = View.VISIBLE
                            toast("新しいバージョン v${info.optString("versionName")} があるよ。試着パネルから更新できる。")
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    private fun startUpdate() {
        val info = updateInfo ?: return
        // Without install permission, opens this package's settings screen and returns; the user
        // has to tap the button again after granting it.
        if (!packageManager.canRequestPackageInstalls()) {
            toast("「不明なアプリのインストール」を許可してね。")
            try {
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")))
            } catch (_: Exception) {}
            return
        }
        // Disabled while the download task runs so a repeat tap cannot start a second one.
        updateBtn.isEnabled = false
        updateBtn.text = "ダウンロード中…"
        thread(block = UpdateTask(info, this))
    }

    // ---------- 生成 ----------

    fun imagePart(bytes: ByteArray, mime: String): JSONObject =
        JSONObject().put("inline_data",
            JSONObject().put("mime_type", mime).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)))

    /**
     * Blocking and must not be called on the UI thread. The MIME type is the Content-Type before
     * ";", so "image/webp; q=1" gives "image/webp", and a missing header gives image/jpeg; the
     * whole body is read into memory.
     */
    fun download(url: String): Pair<ByteArray, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.setRequestProperty("User-Agent",
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/131.0.0.0 Mobile Safari/537.36")
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        val mime = conn.contentType?.substringBefore(";") ?: "image/jpeg"
        val bytes = conn.inputStream.use { it.readBytes() }
        return bytes to mime
    }

    private fun generate() {
        val key = prefs.getString("apiKey", "") ?: ""
        // Preconditions are checked in order: key, then photo, then a non-empty outfit, and only
        // the first failure is reported.
        if (key.isEmpty()) { toast("先に設定でGemini APIキーを入れて保存してね。"); return }
        if (!photoFile.exists()) { toast("先に設定で自分の全身写真を選んでね。"); return }
        if (outfit.length() == 0) { toast("コーデに商品を追加してね。"); return }
        statusText.text = "生成中…（30秒〜1分くらい）"
        val height = prefs.getString("height", "")
        // A copy through its string form, so clearing or editing the outfit during generation
        // doesn't change the task's input.
        val items = JSONArray(outfit.toString())
        // height is passed as stored and may be blank.
        thread(block = GenerateTask(items, this, key, height))
    }

    private fun saveResult() {
        val bmp = lastBitmap
        if (bmp == null) { toast("まだ生成画像がないよ。"); return }
        try {
            val values = ContentValues().apply {
                // A millisecond timestamp keeps file names distinct; RELATIVE_PATH places the file
                // in a Pictures subfolder through MediaStore.
                put(MediaStore.MediaColumns.DISPLAY_NAME, "tryon-${System.currentTimeMillis()}.png")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/RentaTra")
            }
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw RuntimeException("保存先を作れなかった")
            // PNG is lossless, so the quality value 100 has no effect.
            contentResolver.openOutputStream(uri)?.use { out ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            toast("Pictures/RentaTra に保存したよ。")
        } catch (e: Exception) { toast("保存できなかった: ${e.message}") }
    }

    inner class Bridge {
        @JavascriptInterface
        fun openPanel(json: String) {
            // Interface methods run on a WebView background thread, so the work moves to the UI
            // thread. There the current URL is checked, calls from other hosts are dropped, and
            // malformed JSON only shows a toast and leaves current unchanged.
            runOnUiThread {
                if (!isZozoUrl(web.url)) return@runOnUiThread
                try {
                    current = JSONObject(json); showCurrent(); panel.visibility = View.VISIBLE
                } catch (e: Exception) { toast("商品情報を読めなかった。") }
            }
        }
    }

    /**
     * The script defines extract, which scrapes page URL, h1 or title, shop link, first yen price,
     * first matching image, up to 12 short color labels, a selected size, up to 8 measurement
     * snippets and height guide text into one object. It also defines inject, which adds a
     * fixed-position button that posts that object as JSON to AndroidBridge.openPanel. inject
     * returns early if the button id already exists and is retried every 3 seconds, so a button
     * removed by page scripts comes back. Backslashes and dollar signs are doubled or escaped
     * because the code lives in a Kotlin string.
     */
    companion object {
        // 商品情報の抽出と「試着」ボタンの重ね描き
        private const val INJECT_JS =
            "(function(){\n" +
            "  function textOf(el){return el?el.textContent.replace(/\\s+/g,' ').trim():'';}\n" +
            "  function extract(){\n" +
            "    var url=location.href;\n" +
            "    var isProduct=/\\/goods\\/\\d+/.test(url)||/[?&]did=\\d+/.test(url);\n" +
            "    var name=textOf(document.querySelector('h1'));\n" +
            "    if(!name)name=document.title.replace(/｜.*\$/,'').trim();\n" +
            "    var shop=document.querySelector('a[href*=\"/shop/\"]');\n" +
            "    var brand=shop?textOf(shop):'';\n" +
            "    var body=document.body?document.body.textContent:'';\n" +
            "    var pm=body.match(/¥\\s?([\\d,]{3,})/);\n" +
            "    var price=pm?'¥'+pm[1]:'';\n" +
            "    var image='';\n" +
            "    for(var i=0;i<document.images.length;i++){\n" +
            "      var s=document.images[i].currentSrc||document.images[i].src;\n" +
            "      if(s&&/imgz\\.jp/.test(s)&&!/shopimage|logo|icon/.test(s)){image=s;break;}\n" +
            "    }\n" +
            "    var color='',size='';\n" +
            "    var colorWords=/(ブラック|ホワイト|オフホワイト|アイボリー|ネイビー|グレー|ライトグレー|ダークグレー|チャコール|ベージュ|ブラウン|キャメル|モカ|カーキ|オリーブ|ブルー|サックス|レッド|ワイン|ピンク|グリーン|イエロー|パープル|オレンジ|シルバー|ゴールド|クリア|マルチ|その他)/;\n" +
            "    var colors=[];\n" +
            "    var cand=document.querySelectorAll('a,button,li,span,div,label');\n" +
            "    for(var k=0;k<cand.length;k++){\n" +
            "      var el=cand[k];\n" +
            "      if(el.children.length>2)continue;\n" +
            "      var ct=textOf(el);\n" +
            "      if(ct.length<2||ct.length>14)continue;\n" +
            "      if(!colorWords.test(ct))continue;\n" +
            "      if(/サイズ|在庫|カート|レビュー|送料|クーポン/.test(ct))continue;\n" +
            "      if(colors.indexOf(ct)===-1)colors.push(ct);\n" +
            "      var cls=(el.className&&el.className.toString())||'';\n" +
            "      if(!color&&(/selected|active|current/.test(cls)||el.getAttribute('aria-checked')==='true'))color=ct;\n" +
            "      if(colors.length>=12)break;\n" +
            "    }\n" +
            "    if(!color&&colors.length)color=colors[0];\n" +
            "    var sel=document.querySelectorAll('[class*=\"selected\"],[aria-checked=\"true\"]');\n" +
            "    for(var j=0;j<sel.length;j++){\n" +
            "      var t=textOf(sel[j]);\n" +
            "      if(!size&&/^(XS|S|M|L|XL|XXL|2XL|3XL)\$/.test(t))size=t;\n" +
            "      if(!color&&t.length>=2&&t.length<=12&&/[ぁ-んァ-ヶ一-龠]/.test(t)&&!/サイズ|カラー|在庫|カート/.test(t))color=t;\n" +
            "    }\n" +
            "    var dimensions='';\n" +
            "    var dm=body.match(/(ウエスト|ヒップ|股下|股上|もも周り|すそ周り|身丈|身幅|肩幅|袖丈|着丈|総丈)[^。]{0,120}/g);\n" +
            "    if(dm)dimensions=dm.slice(0,8).join(' / ').replace(/\\s+/g,' ');\n" +
            "    var hg=body.match(/(S|M|L|XL)\\s*[:：]\\s*[～~]?\\s*\\d{3}\\s*cm[^\\s]*/g);\n" +
            "    return {isProduct:isProduct,url:url,name:name,brand:brand,price:price,image:image,color:color,size:size,dimensions:dimensions,heightGuide:hg?hg.join('、'):'',colors:colors};\n" +
            "  }\n" +
            "  function inject(){\n" +
            "    if(document.getElementById('zozo-tryon-btn'))return;\n" +
            "    var btn=document.createElement('button');\n" +
            "    btn.id='zozo-tryon-btn';btn.textContent='試着';\n" +
            "    btn.style.cssText='position:fixed;right:16px;bottom:96px;z-index:2147483647;width:64px;height:64px;border-radius:50%;border:2px solid #fff;background:#111;color:#fff;font-size:16px;font-weight:700;box-shadow:0 6px 20px rgba(0,0,0,.35)';\n" +
            "    btn.addEventListener('click',function(){AndroidBridge.openPanel(JSON.stringify(extract()));});\n" +
            "    document.documentElement.appendChild(btn);\n" +
            "  }\n" +
            "  inject();\n" +
            "  setInterval(inject,3000);\n" +
            "})();"
    }
}
