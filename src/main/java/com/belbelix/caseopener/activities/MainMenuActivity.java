/*
 * Hosts the main screen: a side drawer menu whose rows map one-to-one to the Item enum, and a
 * single container that setPosition fills with the fragment for the chosen row while setting the
 * header title. onCreate finds the views and fills the rank icon and progress from stored
 * preferences. It then picks the starting row from intent extras and registers a local receiver
 * for money updates, which onDestroy removes. Each resume asks TimeService for the time and may
 * grant a daily bonus. The top-left button either opens the drawer or acts as Back, depending on
 * the state setMenuButtonState keeps, and Back presses go first to the current fragment.
 */
package com.belbelix.caseopener.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.BaseSimpleAdapter;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.CasesFragment;
import com.belbelix.caseopener.fragments.ContractsFragment;
import com.belbelix.caseopener.fragments.DetailCaseFragment;
import com.belbelix.caseopener.fragments.InfoFragment;
import com.belbelix.caseopener.fragments.InventoryFragment;
import com.belbelix.caseopener.fragments.JackpotFragment;
import com.belbelix.caseopener.fragments.RanksFragment;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.fragments.exchange.ChoiceExchangeTypeFragment;
import com.belbelix.caseopener.fragments.exchange.GooglePlayExchangeFragment;
import com.belbelix.caseopener.model.types.Rank;
import com.belbelix.caseopener.receivers.BaseReceiver;
import com.belbelix.caseopener.services.TimeService;
import com.belbelix.caseopener.utils.Utils;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.squareup.picasso.Picasso;

public class MainMenuActivity extends BaseMainActivity implements AdapterView.OnItemClickListener {
    /**
     * Состояние кнопки "Назад"
     */
    public static final int MENU_BUTTON_STATE_BACK = 2;
    /**
     * Состояние кнопки "Меню"
     */
    public static final int MENU_BUTTON_STATE_MENU = 1;
    /**
     * Value the KEY_POSITION extra must carry for onCreate to open the Jackpot row; it is compared
     * with the extra, not used as a list index, since Jackpot's row index is its ordinal, 3.
     */
    public static final int POS_JACKPOT = 1;
    /**
     * Флаг показывает запущен ли экран (внутри него)
     */
    public static boolean isRunning;
    /**
     * Top-left button whose icon and click action follow curMenuButtonState.
     */
    private ImageView buttonOpenMenu;
    /**
     * Адаптер списка меню
     */
    private MenuAdapter adapter;
    private DrawerLayout drawerLayout;
    /**
     * Меню
     */
    private View drawerMenu;
    /**
     * Список вариантов меню
     */
    private ListView menuList;
    /**
     * Аватар пользователя
     */
    private ImageView userIcon;
    /**
     * Поле для имени пользователя
     */
    private TextView userName;
    /**
     * Заголовок текущего фрагмента
     */
    private TextView title;
    /**
     * Иконка звания
     */
    private ImageView rankImage;
    /**
     * Заголовок звания
     */
    private TextView rankTitle;
    /**
     * Прогресс-Бар звания
     */
    private ProgressBar progressBarRank;
    /**
     * Текущая выбранная позиция в меню
     */
    private int lastPosition = -1;
    /**
     * Holds either MENU_BUTTON_STATE_MENU or MENU_BUTTON_STATE_BACK; onClick reads it to choose
     * between opening the drawer and going back.
     */
    private int curMenuButtonState = MENU_BUTTON_STATE_MENU;

    /**
     * Runs only when Utils reports the first run of the day for the given server time. A positive
     * bonus is added to the stored money before the dialog appears, so the balance changes even if
     * the dialog is never dismissed; zero or a negative amount does nothing.
     */
    private void checkEverydayBonus(long curTime) {
        if (Utils.isFirstRunInDay(curTime)) {
            int money = Utils.checkEverydayBonus();
            if (money > 0) {
                Preferences.saveMoney(Preferences.getMoney() + money);
                // The amount goes into the format resource as a string argument.
                String bodyMessage = getString(R.string.dialog_everyday_bonus_message, money + "");
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_everyday_bonus_title)
                        .setMessage(bodyMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(onDismissListener)
                        .show();
            }
        }
    }

    /**
     * Intent extra whose presence alone, whatever its value, makes onCreate show an apology
     * dialog.
     */
    public static final String KEY_IS_CRASH = "KEY_IS_CRASH";
    /**
     * Intent extra holding a start position; only POS_JACKPOT moves the start away from the first
     * row.
     */
    public static final String KEY_POSITION = "KEY_POSITION";

    /**
     * The position is both the list index and the enum ordinal, because the adapter is built from
     * Item.values() in order. The row is checked and recorded in lastPosition so a repeat click is
     * ignored, then a fresh fragment replaces the container content.
     */
    private void setPosition(int position) {
        menuList.setItemChecked(position, true);
        lastPosition = position;

        MenuAdapter.Item item = adapter.getItem(position);
        BaseFragment f;
        switch (item) {
            case CASES:
                f = new CasesFragment();
                break;
            case INVENTORY:
                f = new InventoryFragment();
                break;
            case CONTRACTS:
                f = new ContractsFragment();
                break;
            case JACKPOT:
                f = new JackpotFragment();
                break;
            case EXCHANGE:
                f = new ChoiceExchangeTypeFragment();
                break;
            case INFO:
                f = new InfoFragment();
                break;
            case RANKS:
                f = new RanksFragment();
                break;
            // Not reached while every Item constant has its own case above.
            default:
                f = DetailCaseFragment.newInstance(1);
                break;
        }

        title.setText(item.titleId);
        // No addToBackStack, so Back does not return to the previous menu row.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, f)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment in the container gets the first chance to handle Back; the activity acts
        // only when there is no fragment or the fragment returns false.
        BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.container);
        if (null == fragment || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In BACK state the button behaves like the Back key, including the fragment's chance
            // to handle it.
            case R.id.button_menu:
                if (curMenuButtonState == MENU_BUTTON_STATE_MENU) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                } else {
                    onBackPressed();
                }
                break;
            default:
                // Other views go to the base class's handler.
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // When the hint carries a multiplayer invitation, the Exchange row is selected and the
        // container switches to the Google Play exchange fragment built from that hint. This
        // repeats setPosition's bookkeeping by hand because setPosition would create the plain
        // exchange-choice fragment instead.
        super.onConnected(connectionHint);
        // возможно пришли из почтового уведомления, проверим это
        if (connectionHint != null && connectionHint.containsKey(Multiplayer.EXTRA_INVITATION)) {
            Log.i(TAG, "onConnected INVITATION");
            int pos = MenuAdapter.Item.EXCHANGE.ordinal();
            menuList.setItemChecked(pos, true);
            lastPosition = pos;
            title.setText(MenuAdapter.Item.EXCHANGE.titleId);

            getFragmentManager().beginTransaction()
                    .replace(R.id.container, GooglePlayExchangeFragment.newInstance(connectionHint))
                    .commit();
        }
        // The container's fragment, if any, is forwarded the connection hint.
        BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.container);
        if (null != fragment) {
            fragment.onGoogleApiConnected(connectionHint);
        } else {
            Log.e(TAG, "not BaseFragment");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        initBaseViews();
        drawerMenu = findViewById(R.id.drawer_menu);
        drawerLayout = findViewById(R.id.drawer_layout);
        menuList = findViewById(R.id.list_slider_menu);
        // Row 0 is checked before the adapter is attached; setPosition below sets the actual
        // checked row.
        menuList.setItemChecked(0, true);
        adapter = new MenuAdapter(this);
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(this);
        buttonOpenMenu = findViewById(R.id.button_menu);
        buttonOpenMenu.setOnClickListener(this);

        userIcon = findViewById(R.id.image);
        userName = findViewById(R.id.nick_name);
        title = findViewById(R.id.label_title);
        rankImage = findViewById(R.id.rank_image);
        rankTitle = findViewById(R.id.rank_name);
        progressBarRank = findViewById(R.id.progress_bar_rank);

        // The rank header is filled from stored values before any fragment is shown.
        updateRank(Preferences.getRank());

        if (getIntent().hasExtra(KEY_IS_CRASH)) {
            new AlertDialog.Builder(this)
                    .setMessage("Ooops...Sorry :)")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

        // With no KEY_POSITION, or any value other than POS_JACKPOT, the screen starts on row 0
        // (Cases); POS_JACKPOT (1) maps to JACKPOT's ordinal, 3.
        if (!getIntent().hasExtra(KEY_POSITION)) {
            setPosition(0);
        } else {
            int position = getIntent().getIntExtra(KEY_POSITION, 0);
            if (position == POS_JACKPOT) {
                setPosition(MenuAdapter.Item.JACKPOT.ordinal());
            } else {
                setPosition(0);
            }
        }
        // Local broadcasts with this action call updateMoney while the activity lives; onDestroy
        // unregisters this same receiver object.
        IntentFilter filter = new IntentFilter(Preferences.UPDATE_MONEY_EVENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateMoneyReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // A failure to unregister is only printed, so destruction still completes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateMoneyReceiver);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        updateMoneyReceiver = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The drawer closes on every click, even when the clicked row is already shown.
        drawerLayout.closeDrawer(Gravity.LEFT);
        if (position == lastPosition) {
            return;
        }
        // Switching rows always resets the top button to MENU state.
        setMenuButtonState(MENU_BUTTON_STATE_MENU);
        setPosition(position);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Static, so it can be read without an instance; it is true only between onResume and
        // onPause.
        isRunning = true;
        updateUserInfo(getPortraitUri(), getName());
        BaseReceiver.clearAllNotifies();
        // The Handler is created here on the main thread, so the result arrives there and
        // checkEverydayBonus can show a dialog. Every resume sends a new time request.
        TimeService.startActionGetTime(this, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The bonus check is skipped unless the result code is RESULT_CODE_GET_TIME and a
                // non-zero time came back.
                if (resultCode == TimeService.RESULT_CODE_GET_TIME) {
                    long result = resultData.getLong(TimeService.RESULT_PARAM_TIME);
                    if (result != 0) {
                        checkEverydayBonus(result);
                    }
                }
            }
        });
    }

    /**
     * Any value other than the two constants is ignored, leaving the state and icon unchanged.
     */
    public void setMenuButtonState(int state) {
        switch (state) {
            case MENU_BUTTON_STATE_MENU:
                curMenuButtonState = MENU_BUTTON_STATE_MENU;
                buttonOpenMenu.setImageResource(R.drawable.button_menu);
                break;
            case MENU_BUTTON_STATE_BACK:
                curMenuButtonState = MENU_BUTTON_STATE_BACK;
                buttonOpenMenu.setImageResource(R.drawable.button_back);
                break;
        }
    }

    public void updateRank(Rank curRank) {
        // Picasso loads the icon from the app's assets folder ranks/, by the rank's icon file
        // name.
        Picasso.with(this)
                .load("file:///android_asset/ranks/" + curRank.iconName)
                .into(rankImage);

        rankTitle.setText(curRank.titleId);
        updateRankProgress(curRank, Preferences.getOpenedCases());
    }

    /**
     * Progress runs from the current rank's threshold to the next one's. Example: with a current
     * rangeUp of 10, a next rangeUp of 30 and 25 opened cases, max is 20 and progress is 15. The
     * last rank has no next threshold, so its bar is hidden.
     */
    public void updateRankProgress(Rank curRank, int openedCases) {
        // Rank order is the enum declaration order, so the next rank is the next ordinal.
        if (curRank.ordinal() < Rank.values().length - 1) {
            Rank nextRank = Rank.values()[curRank.ordinal() + 1];
            int max = nextRank.rangeUp - curRank.rangeUp;
            int current = openedCases - curRank.rangeUp;
            progressBarRank.setMax(max);
            progressBarRank.setProgress(current);
        } else {
            progressBarRank.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void updateUserInfo(final Uri portraitUri, final String name) {
        Picasso.with(this)
                .load(portraitUri)
                .placeholder(R.drawable.unknown_icon)
                .into(userIcon);
        Preferences.setUserName(name);
        userName.setText(name);
    }

    /**
     * Drawer list adapter whose rows are every Item constant in declaration order, bound through
     * Holder.
     */
    private static class MenuAdapter extends BaseSimpleAdapter<MenuAdapter.Item> {

        public MenuAdapter(Context context) {
            super(context, R.layout.layout_item_menu, Item.values());
        }

        @Override
        protected BaseHolder<Item> createHolder(View view) {
            return new Holder(view);
        }

        /**
         * Declaration order is the menu order: a row's list position is its ordinal.
         */
        public enum Item {
            CASES(R.string.tabs_cases, R.drawable.icon_cases),
            INVENTORY(R.string.tabs_inventory, R.drawable.icon_inventory),
            CONTRACTS(R.string.tabs_contracts, R.drawable.icon_trade),
            JACKPOT(R.string.tabs_jackpot, R.drawable.icon_jackpot),
            EXCHANGE(R.string.tabs_exchange, R.drawable.icon_exchange),
            RANKS(R.string.tabs_ranks, R.drawable.icon_ranks),
            INFO(R.string.tabs_info, R.drawable.icon_info);

            /**
             * String resource used both for the row label and for the header title when the row is
             * selected.
             */
            final int titleId;
            final int iconId;

            Item(int titleId, int iconId) {
                this.titleId = titleId;
                this.iconId = iconId;
            }
        }

        /**
         * Keeps the row's icon and text views; inject fills them from an Item.
         */
        private static class Holder implements BaseHolder<Item> {
            ImageView icon;
            TextView title;

            Holder(View view) {
                icon = view.findViewById(R.id.image);
                title = view.findViewById(R.id.text);
            }

            @Override
            public void inject(Item item) {
                icon.setImageResource(item.iconId);
                title.setText(item.titleId);
            }
        }
    }

    /**
     * Created with the activity and registered in onCreate; any money-update broadcast just calls
     * updateMoney.
     */
    private BroadcastReceiver updateMoneyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMoney();
        }
    };
}
