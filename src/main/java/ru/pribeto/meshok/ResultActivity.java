/*
 * Shows the result of a coin photo recognition. onCreate takes the request Bundle from the
 * launching intent and asks MainService, through startService, to run it. UpdateBroadcastReceiver,
 * registered only between onResume and onPause, receives the service's "updated" broadcasts and
 * switches the progress bar and error panel by status. A successful reply with command 1 replaces
 * mRecogn and redraws both uploaded photos and the candidate list, while command 5 merges extra
 * candidates into the current result. Each candidate row opens a lots page in BrowserActivity, a
 * page in a separate catalog app, or example images in ViewImageActivity.
 */
package ru.pribeto.meshok;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;

import ru.pribeto.meshok.models.Coins;
import ru.pribeto.meshok.models.Recogn;

public class ResultActivity extends AppCompatActivity {
    public static final String LOG_TAG="Recogn:ResultActivity:";
    /**
     * The launching intent must carry the request Bundle under this key, because onCreate writes
     * into it straight away with no null check.
     */
    public static final String TAG_REQUEST = "bundle_request";
    public static final int SIDE1 = 0;
    public static final int SIDE2 = 1;
    /**
     * A new receiver is created in every onResume and unregistered in onPause, so broadcasts sent
     * while the activity is paused do not reach it.
     */
    private UpdateBroadcastReceiver mUpdateBroadcastReceiver;
    public LinearLayout linearLayout;
    public LinearLayout linearLayout2;
    public Bundle mRequest;
    /**
     * Latest recognition result, null until the first successful command 1 reply; start_morecoins
     * and add_more_coins read its result_id and coins, so they depend on that reply having
     * arrived.
     */
    public Recogn mRecogn = null;
    /**
     * When true, Back redraws the pair screen with mSide reset to 0 instead of leaving the
     * activity.
     */
    public Boolean back_to_pair = false;
    /**
     * Passed to Coins.type_as_html each time a row's type text is built, so changing it changes
     * how rows render after the next redraw.
     */
    public int mSelectedType = 0; //с каким типом сравниваем
    public int mSide = 0; //какая сторона рисунка выбрана
    /**
     * Chooses which request the retry button repeats: true once a "more" button was tapped, false
     * for the first recognition.
     */
    private boolean is_more_coins = false;
    /**
     * Footer button of the candidate list, kept so a later redraw can remove the old footer
     * through its parent and add_more_coins can enable it again.
     */
    private Button mButtonMore;
    /**
     * Set only when the result has no candidates, since it lives inside frameNoPair;
     * add_more_coins hides it when nothing new comes back.
     */
    private LinearLayout layoutMoreSearch;
    /**
     * Rebuilt by every refresh_two_sides that has candidates; add_more_coins refills it in place
     * instead of rebuilding the list.
     */
    private MyCoinsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.activity_result);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
        linearLayout2.setVisibility(View.GONE); //скрыть до завершения распознавания

        // The receiver sends a reply whose output carries command 1 to refresh, so the request is
        // tagged 1 here before it is first sent or retried.
        mRequest = getIntent().getBundleExtra(TAG_REQUEST);
        mRequest.putInt("command", 1);

        Button btnRetry = (Button) findViewById(R.id.btnRetry);
        // The retry button is optional in the layout; its listener reads is_more_coins at click
        // time, so it repeats whichever request was sent last.
        if(btnRetry != null) {
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "is_more_coins=" + is_more_coins);
                    if (is_more_coins)
                        start_morecoins();
                    else
                        start_recognition();
                }
            });
        }

        // The flag is reset before the first request so that a failure now is retried as a full
        // recognition.
        is_more_coins = false;
        start_recognition();
    }

    //Распознавание
    public void start_recognition() {
        // Hides the old result while the new request runs; refresh_two_sides shows it again. The
        // request Bundle travels in the "input" extra, and the reply comes back as a broadcast to
        // UpdateBroadcastReceiver.
        linearLayout2.setVisibility(View.GONE); //скрыть

        //start request
        startService(new Intent(getBaseContext(), MainService.class)
                .setAction("ru.pribeto.meshok.action.update")
                .putExtra("input", mRequest));
    }

    //Продолжить распознавание для ещё нужной монеты
    public void start_morecoins() {
        // A command 5 request carries only the id of the current result, so mRecogn must already
        // hold a result from a successful command 1 reply.
        Bundle inputData = new Bundle();
        inputData.putInt("command", 5); //Ещё продолжить распознавание
        inputData.putLong("result_id", mRecogn.result_id); //id результата, к котогорому нужно добавить
        //start request
        startService(new Intent(getBaseContext(), MainService.class)
                .setAction("ru.pribeto.meshok.action.update")
                .putExtra("input", inputData));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow and the photo action both close this screen and return to the previous one.
        if (id == android.R.id.home || id == R.id.action_photo) {
            finish();
        }
        // Returns true for every item, so the superclass handler is never called.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        // A new receiver is made each time and registered here, paired with the unregister in
        // onPause so a registration never outlives the visible state.
        mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "ru.pribeto.meshok.action.updated");
        // An intent filter matches only if it lists every category of the broadcast, so adding the
        // default category lets broadcasts that carry it still match.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mUpdateBroadcastReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
        // Must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mUpdateBroadcastReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(LOG_TAG, "onRestart");
    }

    /**
     * Maps the broadcast status to the on-screen state. A broadcast without a status reads as 0,
     * which hides both the error panel and the progress bar.
     */
    public class UpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int status = intent.getIntExtra("status", 0);
            String error = intent.getStringExtra("message");
            Bundle output = intent.getBundleExtra("output");
            Log.d(LOG_TAG, "receive BROADCAST=" + status);
            switch (status) {
                case 0: //нет статуса
                    Log.d(LOG_TAG, "receive BROADCAST ignore");
                    hideErrorMsg();
                    hideProgressBar();
                    break;
                case 3: //начало
                    Log.d(LOG_TAG, "receive BROADCAST start");
                    hideErrorMsg();
                    showProgressBar();
                    break;
                case 1: //ok
                    Log.d(LOG_TAG, "receive BROADCAST ok");
                    hideErrorMsg();
                    hideProgressBar();

                    // The output Bundle is read only for status 1. A missing command reads as 0,
                    // which matches neither case, so only the two panels change.
                    int command_id = output.getInt("command", 0);
                    Log.d(LOG_TAG, "command=" + command_id);
                    switch(command_id) {
                        case 1:
                            refresh(output);
                            break;
                        case 5:
                            add_more_coins(output);
                            break;
                    }
                    // A successful reply clears the flag, so the next retry repeats the first
                    // recognition. After an error, or a reply with success false, the flag is
                    // kept, so retry repeats the request that failed.
                    if(output.getBoolean("success", false))
                        is_more_coins = false;
                    break;
                case 2: //ошибка
                    Log.e(LOG_TAG, "receive BROADCAST error:" + error);
                    showErrorMsg(error);
                    hideProgressBar();
                    break;
            }
        }
    }

    /**
     * Optional hook for displayImageLoader, called once loading ends by completion, cancellation
     * or failure.
     */
    public interface loadImageCallback {
        void OnFinished();
    }

    public void showProgressBar() {
        // The view is looked up on every call, and the null check lets this run on layouts that
        // have no progress bar.
        ProgressBar progressBar = (ProgressBar) this
                .findViewById(R.id.progressItem);
        if(progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        ProgressBar progressBar = (ProgressBar) this
                .findViewById(R.id.progressItem);
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    public void showErrorMsg(String msg) {
        // The errorMsg container is expected to hold a tv_error text view; only the container
        // itself is null-checked.
        View errorMsg = findViewById(R.id.errorMsg);
        if(errorMsg != null) {
            TextView tv_error = (TextView) errorMsg.findViewById(R.id.tv_error);
            tv_error.setText(msg);
            errorMsg.setVisibility(View.VISIBLE);
        }
    }

    public void hideErrorMsg() {
        View errorMsg = findViewById(R.id.errorMsg);
        if(errorMsg!=null)
            errorMsg.setVisibility(View.GONE);
    }

    //Загрузить результат распознавания
    public void refresh(Bundle output) {
        // On failure the error text is shown and the current screen is left unchanged.
        Boolean success = output.getBoolean("success", false);
        if(!success) {
            // The token is removed only when the reply carries "authenticated" and it is false; a
            // reply without that key keeps the token. For example, {success:false,
            // authenticated:false} clears it, while {success:false} does not.
            if(output.containsKey("authenticated") && output.getBoolean("authenticated", false)==false) {
                //не аутентифицирован - удаляем ключ и он выйдет на регистрацию!
                PrefUtils.remove("api.token");
            }
            showErrorMsg(output.getString("error"));
            return;
        }

        // A success without "recognition" keeps the previous result and screen as they are.
        if(output.containsKey("recognition")) {
            mRecogn = output.getParcelable("recognition");
            refresh_two_sides();
        }
    }

    /**
     * Merges the candidates from a command 5 reply into mRecogn; failure handling is the same as
     * in refresh.
     */
    public void add_more_coins(Bundle output) {
        Boolean success = output.getBoolean("success", false);
        if(!success) {
            if(output.containsKey("authenticated") && output.getBoolean("authenticated", false)==false) {
                //не аутентифицирован - удаляем ключ и он выйдет на регистрацию!
                PrefUtils.remove("api.token");
            }
            showErrorMsg(output.getString("error"));
            return;
        }

        if(output.containsKey("recognition")) {
            Recogn r = output.getParcelable("recognition");
            // The count is taken before the merge because it picks the redraw path. With 0 before,
            // the no-pair frame is showing and the list was never built, so the whole screen is
            // redrawn; with 2 before, the adapter is simply refilled with whatever list add_coins
            // leaves.
            int exist_count = mRecogn.coins==null ? 0 : mRecogn.coins.size();
            boolean has_new_coins = mRecogn.add_coins(r.coins);
            if(has_new_coins) { //есть добавили - перерисовать
                if(exist_count>0) { //были монеты и теперь добавились новые
                    //обновить адаптер
                    mAdapter.clear();
                    mAdapter.addCoins(mRecogn.coins);
                    mAdapter.notifyDataSetChanged();
                }
                else //перерисовать весь экран
                    refresh_two_sides();
                // The "more" button was disabled when tapped, so it is enabled again once new
                // candidates arrived.
                mButtonMore.setEnabled(true);
            }
            else { //нет новых монет
                // When nothing new arrives, both "more" controls are hidden so the user cannot
                // repeat the request; each is null-checked because only one of them exists for a
                // given screen state.
                Toast.makeText(this, R.string.no_more_coins, Toast.LENGTH_LONG).show();
                //скрыть кнопку ещё
                if(mButtonMore!=null)
                    mButtonMore.setVisibility(View.GONE);
                if(layoutMoreSearch != null)
                    layoutMoreSearch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row source for the candidate list. It keeps its own ArrayList filled by addCoins, so callers
     * refill it with clear, addCoins and notifyDataSetChanged. Item ids are simply positions.
     */
    public class MyCoinsAdapter extends BaseAdapter {
        Context ctx;
        ResultActivity mAct;
        LayoutInflater lInflater;
        ArrayList<Coins> mCoins;

        MyCoinsAdapter(Context context, ResultActivity act) {
            ctx = context;
            mAct = act;
            mCoins = new ArrayList<Coins>();
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mCoins.size();
        }

        @Override
        public Coins getItem(int position) {
            return mCoins.get(position);
        }

        public void clear() {
            mCoins.clear();
        }

        public void addCoins(ArrayList<Coins> coins) {
            mCoins.addAll(coins);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // пункт списка
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = lInflater.inflate(R.layout.list_pair, parent, false);
            }

            final Coins coin = getItem(position);
            TextView tvPosition = (TextView) view.findViewById(R.id.tvPosition);
            // Rows are numbered from 1, so position 0 shows "1".
            tvPosition.setText(String.valueOf(position + 1));
            TextView tvType = (TextView) view.findViewById(R.id.tvType);
            tvType.setText(Html.fromHtml(coin.type_as_html(mSelectedType)));
            Button btnMeshok = (Button) view.findViewById(R.id.btnMeshok);
            btnMeshok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same action as tapping the row: opens the lots page for this candidate.
                    viewMoreTypesTwo(position);
                }
            });
            Button btnDetails = (Button) view.findViewById(R.id.btnDetails);
            btnDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(LOG_TAG,"btnDetails.setOnClickListener");
                    // The launch intent is null when the catalog package is not installed, which
                    // leads to the install prompt below.
                    Intent i_maktun = getPackageManager().getLaunchIntentForPackage("ru.pribeto.catalog");
                    if (i_maktun != null) {
                        //если приложение-каталог уже есть то открыть его и войти в деталирование
                        i_maktun.setData(Uri.parse("https://catalog.example/coin/"+coin.ainet_cointype.id+"?lang=ru"));
                        // NO_HISTORY keeps the launched screen out of the back stack once the user
                        // leaves it.
                        i_maktun.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        YandexMetrica.reportEvent("MaktunDetailSend");

                        startActivity(i_maktun); //начать анкетирование
                    } else { //предложить установить программу
                        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
                        builder.setMessage(R.string.install_alert_maktun);
                        builder.setPositiveButton(
                                "Перейти в GooglePlay",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                        Intent i_marketApp = new Intent(Intent.ACTION_VIEW);
                                        // NEW_TASK starts the store link in its own task.
                                        i_marketApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        YandexMetrica.reportEvent("MaktunDetailInstallAndroid");
                                        i_marketApp.setData(Uri.parse("https://redirect.appmetrica.yandex.com/serve/APPMETRICA_DETAIL_LINK_ID"));
                                        startActivity(i_marketApp);
                                    }
                                });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                YandexMetrica.reportEvent("MaktunDetailInstallAndroidCancel");
                            }
                        });
                        // The dialog cannot be dismissed with Back or an outside tap, so the user
                        // must pick one of its two buttons.
                        builder.setCancelable(false);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                }
            });
            Button btnAddDetail = (Button) view.findViewById(R.id.btnAddDetail);
            btnAddDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i_maktun = getPackageManager().getLaunchIntentForPackage("ru.pribeto.catalog");
                    if (i_maktun != null) {
                        //если приложение-каталог уже есть то открыть его и войти в деталирование
                        i_maktun.setData(Uri.parse("https://catalog.example/coin/"+coin.ainet_cointype.id+"?lang=ru&detail=add"));
                        i_maktun.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        YandexMetrica.reportEvent("MaktunAddDetailSend");

                        startActivity(i_maktun); //начать анкетирование
                    } else { //предложить установить программу
                        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
                        builder.setMessage(R.string.install_alert_maktun);
                        builder.setPositiveButton(
                                "Перейти в GooglePlay",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                        Intent i_marketApp = new Intent(Intent.ACTION_VIEW);
                                        i_marketApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        YandexMetrica.reportEvent("MaktunAddDetailInstallAndroid");
                                        i_marketApp.setData(Uri.parse("https://redirect.appmetrica.yandex.com/serve/APPMETRICA_ADD_DETAIL_LINK_ID"));
                                        startActivity(i_marketApp);
                                    }
                                });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                YandexMetrica.reportEvent("MaktunAddDetailInstallAndroidCancel");
                            }
                        });
                        builder.setCancelable(false);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
            view.findViewById(R.id.ivExample1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both example URLs are passed so the viewer can page between them; url_index
                    // is 0 here, so it opens on the first image.
                    ArrayList<String> urls_images = new ArrayList<>();
                    urls_images.add(coin.example1_url);
                    urls_images.add(coin.example2_url);
                    Intent intent = new Intent(getBaseContext(), ViewImageActivity.class);
                    intent.putStringArrayListExtra("urls_images", urls_images);
                    intent.putExtra("url_index", 0);
                    intent.putExtra("title_id", R.string.show_catalog_photo);
                    startActivity(intent);
                }
            });
            // The progress bar with this id must sit in the same FrameLayout as the image, because
            // displayImageLoader finds it through the image's parent.
            displayImageLoader(coin.example1_url, (ImageView)  view.findViewById(R.id.ivExample1), R.id.pbExample1, null);

            view.findViewById(R.id.ivExample2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> urls_images = new ArrayList<>();
                    urls_images.add(coin.example1_url);
                    urls_images.add(coin.example2_url);
                    Intent intent = new Intent(getBaseContext(), ViewImageActivity.class);
                    intent.putStringArrayListExtra("urls_images", urls_images);
                    // Index 1 opens the viewer on the second example image.
                    intent.putExtra("url_index", 1);
                    intent.putExtra("title_id", R.string.show_catalog_photo);
                    startActivity(intent);
                }
            });
            displayImageLoader(coin.example2_url, (ImageView)  view.findViewById(R.id.ivExample2), R.id.pbExample2, null);

            return view;
        }

    }

    @Override
    public void onBackPressed() {
        // When back_to_pair is set, Back returns to the pair list instead of closing the activity.
        if(back_to_pair) { //выбор типа
            back_to_pair = false;
            mSide = 0;
            refresh_two_sides();
        }
        else {
            super.onBackPressed();
            // After the default Back handling the activity is also finished explicitly.
            finish();
        }
    }

    public void refresh_two_sides() {
        Log.d(LOG_TAG, "refresh_two_sides");

        // mRecogn.classify must hold at least two entries, because indexes 0 and 1 are read both
        // here and in the click handlers.
        final ImageView imageView_Upload1 = (ImageView) linearLayout2.findViewById(R.id.ivUpload1);
        imageView_Upload1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> urls_images = new ArrayList<>();
                // The URLs are read from mRecogn at click time, so after a redraw the viewer shows
                // the current result.
                urls_images.add(mRecogn.classify.get(0).upload_url);
                urls_images.add(mRecogn.classify.get(1).upload_url);
                Intent intent = new Intent(getBaseContext(), ViewImageActivity.class);
                intent.putStringArrayListExtra("urls_images", urls_images);
                intent.putExtra("url_index", 0);
                intent.putExtra("title_id", R.string.show_your_photo);
                startActivity(intent);
            }
        });
        displayImageLoader(mRecogn.classify.get(0).upload_url, imageView_Upload1, R.id.pbUpload1, null);


        final ImageView imageView_Upload2 = (ImageView) linearLayout2.findViewById(R.id.ivUpload2);
        imageView_Upload2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> urls_images = new ArrayList<>();
                urls_images.add(mRecogn.classify.get(0).upload_url);
                urls_images.add(mRecogn.classify.get(1).upload_url);
                Intent intent = new Intent(getBaseContext(), ViewImageActivity.class);
                intent.putStringArrayListExtra("urls_images", urls_images);
                intent.putExtra("url_index", 1);
                intent.putExtra("title_id", R.string.show_your_photo);
                startActivity(intent);
            }
        });
        displayImageLoader(mRecogn.classify.get(1).upload_url, imageView_Upload2, R.id.pbUpload2, null);

        //выбираем из mRecogn всё что надо
        LinearLayout frameNoPair = (LinearLayout) linearLayout2.findViewById(R.id.frameNoPair);
        // Without candidates the numbered help text and the "more search" control are shown in
        // place of the list.
        if(mRecogn.coins==null || mRecogn.coins.size()<=0) { //нет пар
            frameNoPair.setVisibility(View.VISIBLE);
            TextView wizardText = (TextView)frameNoPair.findViewById(R.id.wizardText);
            String[] wizard = getResources().getStringArray(R.array.wizard);
            String text="";
            // The loop starts at 1, so the first array entry is not shown. For example, an array
            // of four entries yields paragraphs numbered 1 to 3, followed by the feedback line.
            for(int i=1; i<wizard.length; i++)
                text += "<p><b>"+i+".</b> " + wizard[i]+"</p>";
            text += "<p>"+getString(R.string.wizard_feedback)+"</p>";
            wizardText.setText(Html.fromHtml(text));

            layoutMoreSearch = (LinearLayout) frameNoPair.findViewById(R.id.layoutMoreSearch);
            layoutMoreSearch.findViewById(R.id.btnMoreSearch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before sending so that a failed request is retried as
                    // command 5; the button is disabled so it cannot be sent twice while the
                    // request runs.
                    is_more_coins = true;
                    v.setEnabled(false);
                    start_morecoins();
                }
            });
        }
        else { //заполняем варианты пар
            frameNoPair.setVisibility(View.GONE);
            // A new adapter is built on every redraw; add_more_coins later refills this same
            // instance.
            mAdapter = new MyCoinsAdapter(getBaseContext(), this);
            mAdapter.addCoins(mRecogn.coins);
            final ListView listPair = (ListView) linearLayout2.findViewById(R.id.listPair);
            // The footer is inflated without a parent, so the ListView supplies its layout params
            // when it is added.
            LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.list_footer, null);
            // The footer is added before setAdapter, as older ListView versions require. It is
            // not selectable, so it never reaches onItemClick as a pair. A redraw replaces the
            // footer of the last one.
            if(mButtonMore != null)
                listPair.removeFooterView((View) mButtonMore.getParent());
            listPair.addFooterView(footer, null, false);
            listPair.setAdapter(mAdapter);

            listPair.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos,
                                        long arg3) {
                    // pos is the row index in mRecogn.coins; the footer is never passed here
                    // because it was added as not selectable.
                    viewMoreTypesTwo(pos);
                }
            });
            //кнопка ещё вариантов
            mButtonMore = (Button) footer.findViewById(R.id.btnMore);
            mButtonMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag lets the retry button repeat this command 5 request if it fails.
                    is_more_coins = true;
                    mButtonMore.setEnabled(false);
                    start_morecoins();
                }
            });
            //кнопка Сделать ещё фото
            footer.findViewById(R.id.btnPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish(); //закрываем эту, возвращаемся в MainActivity
                }
            });
        }
        // The result area appears only after both photos and one of the two frames have been set
        // up.
        linearLayout2.setVisibility(View.VISIBLE);
    }

    //Просмотр сайта с монетой для пары
    public void viewMoreTypesTwo(int pos) {
        // Prefers the cointype's lots URL. If that is null or empty, it is derived from parser_url
        // by swapping the path segment: for example ".../viewparsed/coin/42" becomes
        // ".../viewparsed/meshok_lots/42".
        Coins coin = mRecogn.coins.get(pos);
        String url = coin.ainet_cointype.meshok_lots_url;
        if(url==null || url.isEmpty())
            url = coin.ainet_cointype.parser_url.replace("/viewparsed/coin/", "/viewparsed/meshok_lots/"); //Жёсткий способ получения ссылки, надо переделать по cointype
        Log.d(LOG_TAG,"url="+url);

        //Вариант со своим Browser
        Intent intent = new Intent(getBaseContext(), BrowserActivity.class);
        intent.putExtra("browse_url", url);
        // onActivityResult closes this activity when the browser returns RESULT_OK with go_photo
        // set to true.
        startActivityForResult(intent, 1);
    }

    /**
     * Hides the image while it loads and shows the progress bar found by id inside the image's
     * parent, then reverses both when loading ends. The parent is cast to FrameLayout, so the
     * image must sit directly inside one.
     */
    public static void displayImageLoader(final String url, final ImageView imageView, final int idProgressBar, final loadImageCallback callback) {
        ImageLoader.getInstance().displayImage(url, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View viewstarted) {
                    // The null check on the view leaves the progress bar untouched when the loader
                    // reports no view.
                    if (viewstarted != null) {
                        viewstarted.setVisibility(View.GONE); //спрятать картинку
                        FrameLayout frame = (FrameLayout) viewstarted.getParent();
                        if (frame != null) { //найти рядом прогрессбар и показать его
                            View prg = frame.findViewById(idProgressBar);
                            if (prg != null)
                                prg.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    //image arrived complete
                    doFinished(view);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    doFinished(view);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    //errror loading
                    doFinished(view);
                }

                // Shared by the complete, cancelled and failed callbacks, so the image is shown
                // again and the callback runs once loading ends, whatever the outcome.
                private void doFinished(View view) {
                    if (view != null) {
                        FrameLayout frame = (FrameLayout) view.getParent();
                        if (frame != null) { //спрятать прогрессбар
                            View prg = frame.findViewById(idProgressBar);
                            if (prg != null)
                                prg.setVisibility(View.GONE);
                        }
                        view.setVisibility(View.VISIBLE); //показать картинку
                    }
                    if (callback != null)
                        callback.OnFinished();
                }
            });
    }

    private interface dialogCallback {
        void dialogClose();
    }

    /**
     * The dialog can be dismissed with Back or an outside tap, but the callback runs only when OK
     * is pressed.
     */
    private void showAlert(String msg, final dialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(callback!=null)
                    callback.dialogClose();
            }
        });
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any RESULT_OK reply carrying go_photo true closes
        // this screen and returns to the photo screen.
        if (resultCode == RESULT_OK && data!=null) {
            if(data.getBooleanExtra("go_photo", false))
                finish();
        }
    }
}
