/*
 * Opens the card payment page in a WebView: the login and token from the launching Intent are
 * appended as query parameters to MainActivity.domain plus cards.php, with JavaScript enabled.
 */
package com.telbenix.tt.informer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PayCards extends Activity{
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_cards);

        //получаем входные значения логина и токена
        final String login = getIntent().getStringExtra("login");
        final String token = getIntent().getStringExtra("token");

        //Открываем WebView со страницей оплаты картой
        WebView webView = (WebView) findViewById(R.id.WebViewPayCards);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A missing extra becomes the text "null" in the query, because string concatenation turns
        // a null reference into that word.
        webView.loadUrl(MainActivity.domain + "cards.php?login="+login+"&token="+token);
        webView.setWebViewClient(new MyWebViewClient());
    }

    //открываем все переходы по ссылкам внутри этого же WebView
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView that the URL was handled here, and loadUrl has
            // already requested it in the same view.
            view.loadUrl(url);
            return true;
        }
    }
}
