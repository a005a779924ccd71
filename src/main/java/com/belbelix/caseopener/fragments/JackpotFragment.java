/*
 * Runs the jackpot screen: the staked items arrive in the fragment arguments, and Start then adds
 * random guns from the chosen price band at random delays until the list holds 50. The stake's
 * share of the total price becomes each simulated user's win chance. When the list fills, a row of
 * 30 users shown as 60 wrapped cells scrolls, and RowListener waits for it to go idle and passes
 * the outcome at index 24 to stopScroll. Either result saves or deletes inventory, stores the next
 * allowed jackpot time and starts a one-second CooldownTimerTask, during which an ad grid replaces
 * the item list.
 */
package com.belbelix.caseopener.fragments;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.adapters.AdAppAdapter;
import com.belbelix.caseopener.adapters.SimpleInventoryAdapter;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.dialogs.DialogJackpotChoiceLevel;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.PriceLevel;
import com.belbelix.caseopener.receivers.JackpotReceiver;
import com.belbelix.caseopener.utils.GunUtils;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.utils.Utils;
import com.belbelix.caseopener.views.recyclerview.SmoothLayoutManager;
import com.telredex.ownadslib.CommonUtils;
import com.telredex.ownadslib.OwnAdsRepository;
import com.telredex.ownadslib.model.AdAppInfo;
import com.telredex.ownadslib.model.AdEntity;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class JackpotFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Computed once when the fragment is created, from the current rank; stopScroll adds it to
     * System.currentTimeMillis(), so it is used as milliseconds.
     */
    public final int NEXT_JACKPOT_DURATION = Preferences.getRank().getJackpotTime() - 1;
    /**
     * Argument key for the staked items; without it nothing is staked and Start stays disabled.
     */
    private static final String KEY_INVENTORY_ITEMS = "KEY_INVENTORY_ITEMS";
    private static final String KEY_IS_FIRST_TIME_JACKPOT = "KEY_JACKPOT";
    private static final String KEY_IS_FIRST_TIME_INSTRUCTION = "KEY_INSTRUCTION";
    /**
     * Compile-time false; when true, addRandomInventory would stop after one item and re-enable
     * Start if the total had changed.
     */
    private static final boolean IS_DEBUG = false;

    private View roulettePanel;
    private TextView textChance, textGunCount, textTotalMoney;
    private ListView listItems;
    private TextView buttonAdd, buttonStart, buttonSettings;
    private ImageView backStar;
    private View messageTryAnotherGames;
    private GridView adAppGridView;

    private Handler handler;
    private Timer timer;

    private SimpleInventoryAdapter inventoryAdapter;

    /**
     * Picks which price band of the sorted gun list addRandomInventory draws from; Settings, which
     * changes it, is locked while a chain runs.
     */
    private PriceLevel curLevel = PriceLevel.VERY_LOW;
    /**
     * The staked items from the arguments; on a loss these are deleted from the database.
     */
    private List<Inventory> startInventory;
    /**
     * Price of the stake alone, fixed before any random item is added; the numerator of
     * calculateChance.
     */
    private float startTotalPrice;
    private MediaPlayer successJackpotSound;
    /**
     * The 30 generated roulette users, set in stopJackpot and read by RowListener when the scroll
     * stops.
     */
    private List<UserItem> userItems;
    /**
     * All gun types sorted by GunUtils.sortByPrice, loaded only when a stake exists, which is also
     * the only case where Start is enabled.
     */
    private List<GunType> guns;
    private AdAppAdapter adAppAdapter;

    //USERS
    private MediaPlayer scrollSound;
    private RowListener rowListener;
    private RecyclerView rowUsers;
    /**
     * True while the random-item chain runs; a pending addRandomInventory ends the chain once this
     * is false, and onStart uses it to end a chain cut off by onStop.
     */
    private boolean isJackPotStarted = false;
    //USERS

    public static JackpotFragment newInstance(ArrayList<Inventory> inventories) {
        // Items travel as a Serializable ArrayList so the fragment can be rebuilt from its
        // arguments.
        Bundle args = new Bundle();
        args.putSerializable(KEY_INVENTORY_ITEMS, inventories);

        JackpotFragment fragment = new JackpotFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_jackpot, container, false);
    }

    @Override
    public void onDestroyView() {
        // The listener calls back into this fragment's views, so it is detached with them.
        rowUsers.clearOnScrollListeners();

        // Cancelling ends the CooldownTimerTask ticks; otherwise the Timer thread keeps running
        // after the view is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh Handler on each start; onStop clears it, and the delayed steps treat null as
        // stopped.
        handler = new Handler();
        // A chain cut off by onStop is not resumed: with the flag still true this call takes the
        // stop branch, resetting the flag and the Start label.
        if (isJackPotStarted) startStopJackpot();
        // The instruction dialog appears once; the flag is set before showing, so later starts
        // skip it.
        if (Preferences.isFirstTimeGet(KEY_IS_FIRST_TIME_INSTRUCTION)) {
            Preferences.isFirstTimeSet(KEY_IS_FIRST_TIME_INSTRUCTION);
            final AlertDialog instructionHolder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.jackpot_instruction_title)
                    .setMessage(R.string.jackpot_instruction_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            instructionHolder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Restores full-screen mode after the dialog closes, if the fragment is still
                    // attached.
                    if (getActivity() != null)
                        Utils.fullScreenCall(getActivity());
                }
            });
            instructionHolder.show();
        }
    }

    @Override
    public void onStop() {
        // Drops any queued addRandomInventory or roulette-hide step; with handler null, later
        // CooldownTimerTask ticks and chain steps return early.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        // Both players are released here; startStopJackpot recreates the success sound on the next
        // Start, and stopJackpot creates the scroll sound each time.
        if (successJackpotSound != null) {
            successJackpotSound.stop();
            successJackpotSound.release();
            successJackpotSound = null;
        }
        //USERS ADD
        if (scrollSound != null) {
            scrollSound.stop();
            scrollSound.release();
            scrollSound = null;
        }
        //USERS ADD
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        roulettePanel = view.findViewById(R.id.roulette_panel);
        backStar = view.findViewById(R.id.back_star);
        buttonAdd = view.findViewById(R.id.button_add);
        buttonStart = view.findViewById(R.id.button_start);
        buttonSettings = view.findViewById(R.id.button_settings);
        // The star behind the roulette spins for the life of the view; its image is later swapped
        // to green, red or black by outcome.
        Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_p);
        backStar.startAnimation(rotation);
        textChance = view.findViewById(R.id.text_jackpot_chance);
        textGunCount = view.findViewById(R.id.text_gun_count);
        textTotalMoney = view.findViewById(R.id.text_total_money);
        messageTryAnotherGames = view.findViewById(R.id.message_try_products);
        //USERS
        rowListener = new RowListener();
        rowUsers = view.findViewById(R.id.row_users);
        // Horizontal row of user portraits that startScroll scrolls.
        rowUsers.setLayoutManager(new SmoothLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        rowUsers.addOnScrollListener(rowListener);
        //USERS
        inventoryAdapter = new SimpleInventoryAdapter(getActivity());
        listItems = view.findViewById(R.id.list_items);
        listItems.setAdapter(inventoryAdapter);
        adAppAdapter = new AdAppAdapter(getActivity());
        adAppGridView = view.findViewById(R.id.ad_app_grid);
        adAppGridView.setAdapter(adAppAdapter);
        adAppGridView.setOnItemClickListener(new AdAppClickListener());
        // Columns follow the ad count: 1 gives one column, any even count two, any other count
        // three, so 4 gives 2 and 5 or 9 give 3.
        int adAppCount = adAppAdapter.getCount();
        if (adAppCount == 1) {
            adAppGridView.setNumColumns(1);
        } else if (adAppCount % 2 == 0) {
            adAppGridView.setNumColumns(2);
        } else if (adAppCount % 3 == 0) {
            adAppGridView.setNumColumns(3);
        } else adAppGridView.setNumColumns(3);
        setButtonState(buttonAdd, true);
        setButtonState(buttonSettings, true);
        buttonAdd.setOnClickListener(this);
        buttonStart.setOnClickListener(this);
        buttonSettings.setOnClickListener(this);
        buttonSettings.setText(curLevel.titleId);
        // With a stake, Start is enabled and the chance shows 100 for a non-zero stake, since only
        // staked items are counted yet.
        if (getArguments() != null && getArguments().containsKey(KEY_INVENTORY_ITEMS)) {
            startInventory = (ArrayList) getArguments().getSerializable(KEY_INVENTORY_ITEMS);
            inventoryAdapter.addAll(startInventory);
            startTotalPrice = inventoryAdapter.getTotalPrice();

            setButtonState(buttonStart, true);
            textChance.setVisibility(View.VISIBLE);
            textChance.setText(getString(R.string.jackpot_your_chance, calculateChance()));

            // Gun types are needed only to generate jackpot items, so they are loaded only here.
            guns = DBHelper.getRead().query(GunType.class).list();
            guns = GunUtils.sortByPrice(guns);

        } else {
            textChance.setVisibility(View.INVISIBLE);
            setButtonState(buttonStart, false);
        }

        // The count includes the staked items, so a stake of 3 shows 3/50.
        textGunCount.setText(inventoryAdapter.getCount() + "/" + MAX_ITEMS_FOR_JACKPOT);
        textTotalMoney.setText(getString(R.string.jackpot_total_money_pattern,
                String.format("$%.2f", inventoryAdapter.getTotalPrice())));
        // A stored time still in the future means the last jackpot's cooldown is running: Add and
        // Start stay off, the countdown starts and ads replace the list.
        long nextJackpotTime = Preferences.getNextJackpotTime();
        long distance = nextJackpotTime - System.currentTimeMillis();
        if (distance > 0) {
            setButtonState(buttonAdd, false);
            setButtonState(buttonStart, false);
            startTimer(nextJackpotTime);
            setSelfAds(true);
        } else {
            setSelfAds(false);
        }
    }

    /**
     * Total list size, stake included, at which the random chain ends and the roulette starts.
     */
    public static final int MAX_ITEMS_FOR_JACKPOT = 50;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add:
                // The main menu's button switches to its back state; the selection screen builds a
                // new JackpotFragment on return, so this instance's list is not carried over.
                if (getParent() instanceof MainMenuActivity) {
                    ((MainMenuActivity) getParent()).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_BACK);
                }
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, new JackpotSelectFragment())
                        .commit();
                break;
            case R.id.button_start:
                startStopJackpot();
                break;
            case R.id.button_settings:
                // The chosen level applies to random items added later.
                final DialogJackpotChoiceLevel dialog =
                        new DialogJackpotChoiceLevel(getActivity(), curLevel,
                                new DialogJackpotChoiceLevel.Listener() {
                                    @Override
                                    public void onPriceLevelSelected(PriceLevel priceLevel) {
                                        curLevel = priceLevel;
                                        buttonSettings.setText(curLevel.titleId);
                                    }
                                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Detaches the level listener once the dialog closes, so the closed dialog
                        // no longer calls into this fragment.
                        dialog.setListener(null);
                        if (getActivity() != null)
                            Utils.fullScreenCall(getActivity());
                    }
                });
                dialog.show();
                break;
            default:
        }
    }

    /**
     * Adds one random gun from the current price band and refreshes chance, count and total, then
     * ends the jackpot at 50 items or schedules itself again with the same Random.
     */
    private void addRandomInventory(Random random) {
        // A call still pending after Stop ends here, so the chain dies without touching the list.
        if (!isJackPotStarted) return;
        // The sorted list is cut into one equal band per PriceLevel: with 103 guns and four
        // levels, edge is 25 and the level with ordinal 1 draws indices 25 to 49.
        int edge = guns.size() / PriceLevel.values().length;
        int from = curLevel.ordinal() * edge;
        // The highest level takes every remaining gun up to the end of the list
        final int max = curLevel == PriceLevel.HIGH ? guns.size() : (edge + from);
        // max - from must be positive for nextInt, so the list needs at least as many guns as
        // there are levels.
        int index = random.nextInt(max - from) + from;
        Inventory inventory = GunUtils.generateInventory(guns.get(index), random);
        inventoryAdapter.add(inventory);
        listItems.smoothScrollToPosition(inventoryAdapter.getCount() - 1);
        // The chance falls as the total grows while the stake's price stays fixed.
        textChance.setText(getString(R.string.jackpot_your_chance, calculateChance()));
        textGunCount.setText(inventoryAdapter.getCount() + "/" + MAX_ITEMS_FOR_JACKPOT);
        textTotalMoney.setText(getString(R.string.jackpot_total_money_pattern,
                String.format("$%.2f", inventoryAdapter.getTotalPrice())));
        if (IS_DEBUG) {
            if (inventoryAdapter.getTotalPrice() != startTotalPrice) {
                setButtonState(buttonStart, true);
            }
        }
        // The count includes the stake, so a stake of 10 items leads to 40 random items before
        // stopJackpot.
        if (inventoryAdapter.getCount() == MAX_ITEMS_FOR_JACKPOT || IS_DEBUG) {
            stopJackpot(random);
        } else {
            // After onStop the handler is null and the chain ends here; onStart then marks it
            // stopped.
            if (handler == null) return;
            // nextInt(1000) yields 0 to 999, so each step waits 500 to 1499 ms.
            int delay = random.nextInt(1000) + 500;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addRandomInventory(random);
                }
            }, delay);
        }
    }

    /**
     * Stake price as a truncated percentage of the total: 10 of 30 gives 33. The division is in
     * float, so a zero total gives NaN, which the int cast turns into 0.
     */
    private int calculateChance() {
        return (int) (startTotalPrice / inventoryAdapter.getTotalPrice() * 100);
    }

    //USERS
    private void startScroll(int row, int stopPos) {
        // The stop index is set before the scroll starts, because setStopPos also arms RowListener
        // for the next idle state.
        rowListener.setStopPos(stopPos);
        rowUsers.smoothScrollToPosition(row);
    }

    //USERS
    private void startStopJackpot() {
        // Starting logs the action, keeps the success sound ready, locks Add and Settings and
        // seeds one Random from the clock, which feeds the whole chain and the roulette.
        if (!isJackPotStarted) {
            LogHelper.LogAction("JACKPOT");
            if (successJackpotSound == null) {
                successJackpotSound = MediaPlayer.create(getActivity(), R.raw.open_gun);
            }
            isJackPotStarted = true;
            setButtonState(buttonAdd, false);
            buttonStart.setText(R.string.jackpot_button_stop);
            setButtonState(buttonSettings, false);
            final Random random = new Random(System.currentTimeMillis());
            addRandomInventory(random);
        } else {
            // Stopping keeps the added items and leaves Add disabled; a new Start continues adding
            // from the current count toward 50.
            isJackPotStarted = false;
            // The next item is still queued; a Start before it runs would begin a second chain.
            handler.removeCallbacksAndMessages(null);
            buttonStart.setText(R.string.jackpot_button_start);
            setButtonState(buttonSettings, true);
        }
    }

    private void startTimer(long time) {
        // Each call makes a new Timer whose task fires at once and then every second.
        timer = new Timer();
        timer.schedule(new CooldownTimerTask(time), 0, 1000);
        textTotalMoney.setText(R.string.jackpot_next_jackpot);
    }

    /**
     * Ends the chain, locks all three buttons until the cooldown ends, and builds the roulette
     * from the final chance.
     */
    private void stopJackpot(Random random) {
        isJackPotStarted = false;
        setButtonState(buttonAdd, false);
        setButtonState(buttonStart, false);
        setButtonState(buttonSettings, false);
        // Read after the last item, so this final stake share is used for every user.
        int chance = calculateChance();
        if (Preferences.isFirstTimeGet(KEY_IS_FIRST_TIME_JACKPOT)) {
            Preferences.isFirstTimeSet(KEY_IS_FIRST_TIME_JACKPOT);
        }
        //USERS
        final int stopIndex = 24;
        final String[] path = new String[]{"ct1.jpg", "ct2.jpg", "ct3.jpg"};
        userItems = new ArrayList<>();
        // Each of the 30 users wins independently with probability chance/100: with chance 25,
        // nextInt(100) < 25 holds for 25 of 100 values. Winners get one fixed portrait, others one
        // of three at random.
        for (int i = 0; i < 30; i++) {
            boolean isWin = random.nextInt(100) < chance;
            final String portraitPath = !isWin ? path[random.nextInt(path.length)] : "t.jpg";
            final UserItem userItem = new UserItem();
            userItem.isWin = isWin;
            userItem.portraitPath = portraitPath;
            userItems.add(userItem);
        }
        // The adapter shows 60 cells, cycling through the 30 users twice.
        rowUsers.setAdapter(new UserItemAdapter(userItems, 60));
        roulettePanel.setVisibility(View.VISIBLE);
        scrollSound = MediaPlayer.create(getActivity(), R.raw.roll);
        // Posted to the row's queue so the scroll begins after the new adapter is set up.
        rowUsers.post(new Runnable() {
            @Override
            public void run() {
                if (Preferences.isVolumeEnabled()) scrollSound.start();
                // Scrolls to cell 55 and arms RowListener to read the user at index 24 when the
                // row goes idle.
                startScroll(55, stopIndex);
                UserItem userItem = userItems.get(stopIndex);
                // The result is written to the database as the scroll begins, before it is shown:
                // a win stores every listed item, staked and generated, and a loss deletes the
                // staked items.
                if (userItem.isWin) {
                    DBHelper.getWrite().put(inventoryAdapter.getItems());

                } else {
                    DBHelper.deleteInventories(startInventory);
                }
            }
        });
        //USERS
    }

    //USERS
    private void stopScroll(boolean isWin) {
        // The success sound plays for either outcome once the row stops, if volume is enabled.
        if (successJackpotSound != null && Preferences.isVolumeEnabled()) {
            successJackpotSound.start();
        }

        if (isWin) {
            textChance.setText(R.string.jackpot_you_won);
            backStar.setImageResource(R.drawable.roll_green);
        } else {
            textChance.setText(R.string.jackpot_you_lose);
            backStar.setImageResource(R.drawable.roll_red);
        }

        buttonStart.setText(R.string.jackpot_button_start);
        // The list empties for both outcomes; on a win its items are already in the database.
        inventoryAdapter.clear();
        // The cooldown end goes to Preferences, which onViewCreated reads to resume the countdown,
        // and to JackpotReceiver.startTimer.
        long nextJackpotTime = System.currentTimeMillis() + NEXT_JACKPOT_DURATION;
        Preferences.setNextJackpotTime(nextJackpotTime);
        JackpotReceiver.startTimer(nextJackpotTime);
        startTimer(nextJackpotTime);
        setSelfAds(true);
        // The roulette stays visible one more second; this is skipped once the fragment has
        // stopped.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    roulettePanel.setVisibility(View.INVISIBLE);
                }
            }, 1000);
        }
    }

    /**
     * Shows the ad grid and its message in place of the item list during a cooldown, and the list
     * otherwise.
     */
    private void setSelfAds(boolean timerEnabled) {
        Log.i(TAG, "AdApp Count: " + adAppAdapter.getCount());

        // With no ad apps the list stays visible even during a cooldown.
        timerEnabled = timerEnabled && (adAppAdapter.getCount() != 0);

        if (timerEnabled) {
            messageTryAnotherGames.setVisibility(View.VISIBLE);
            adAppGridView.setVisibility(View.VISIBLE);
            listItems.setVisibility(View.GONE);
        } else {
            messageTryAnotherGames.setVisibility(View.GONE);
            adAppGridView.setVisibility(View.GONE);
            listItems.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the store page of the tapped ad app and logs the transition under the ad entity name
     * read at construction.
     */
    private static class AdAppClickListener implements AdapterView.OnItemClickListener {

        private final String STATISTIC_PARAMETER;

        AdAppClickListener() {
            AdEntity adEntity = OwnAdsRepository.getAdEntity();
            // Captured once; null when no ad entity is available at that time.
            STATISTIC_PARAMETER = adEntity != null ? adEntity.entityName : null;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AdAppAdapter adapter = (AdAppAdapter) parent.getAdapter();
            if (adapter == null) return;
            final AdAppInfo item = adapter.getItem(position);
            if (item != null) {
                CommonUtils.goToMarket(item.packageId, adapter.getContext());
                LogHelper.LogOwnAdTransition(STATISTIC_PARAMETER, item.appName);
            }
        }
    }

    /**
     * Each second posts a check of the remaining cooldown to the main thread; after reaching zero
     * it keeps firing until onDestroyView cancels the Timer, re-applying the ready state each
     * tick.
     */
    class CooldownTimerTask extends TimerTask {
        private long endTime;
        /**
         * mm:ss shows minutes and seconds only: 125000 ms gives 02:05, and whole hours are
         * dropped, so 3725000 ms also gives 02:05.
         */
        private DateFormat format = new SimpleDateFormat("mm:ss");

        public CooldownTimerTask(long endTime) {
            this.endTime = endTime;
            // The distance is a length of time, not a moment, so no zone offset is added.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void run() {
            // The timer runs on its own thread, so view updates are posted to the main thread.
            // After onStop, ticks are dropped. The handler is read once, as onStop may clear it.
            Handler handler = JackpotFragment.this.handler;
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long distance = endTime - System.currentTimeMillis();
                    // Zero or less hides the ads, shows GO! and re-enables Add and Settings; Start
                    // stays off until a stake comes back from the selection screen.
                    if (distance <= 0) {
                        setSelfAds(false);
                        textChance.setVisibility(View.INVISIBLE);
                        textGunCount.setText("GO!");
                        textTotalMoney.setVisibility(View.INVISIBLE);
                        setButtonState(buttonAdd, true);
                        setButtonState(buttonSettings, true);
                        backStar.setImageResource(R.drawable.roll_black);
                    } else {
                        setSelfAds(true);
                        textGunCount.setText(format.format(new Date(distance)));
                    }
                }
            });
        }
    }

    //////////////////////////USERS

    private static class UserItem {
        /**
         * isWin is drawn in stopJackpot; portraitPath names an image under assets/users.
         */
        boolean isWin;
        String portraitPath;
    }

    /**
     * Allows listening for the roller stop event and
     * stopping the scroll with the right offset
     */
    class RowListener extends RecyclerView.OnScrollListener {

        /**
         * Starts true, so scroll-state changes before a roulette, or after its result, are
         * ignored.
         */
        private boolean isIgnore = true;
        private int stopPos;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (isIgnore) {
                return;
            }

            // The first idle state after setStopPos reports the outcome once and then disarms the
            // listener.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                UserItem userItem = userItems.get(stopPos);
                JackpotFragment.this.stopScroll(userItem.isWin);
                isIgnore = true;

            }
        }

        public void setStopPos(int stopPos) {
            this.stopPos = stopPos;
            isIgnore = false;

        }
    }

    /**
     * Adapter with a fixed cell count that wraps positions onto a shorter user list.
     */
    private static class UserItemAdapter extends RecyclerView.Adapter<UserItemAdapter.Holder> {

        private List<UserItem> users;
        private int length;

        public UserItemAdapter(List<UserItem> users, int length) {
            this.users = users;
            this.length = length;
        }

        @Override
        public int getItemCount() {
            // The length given at construction, not users.size().
            return length;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Subtracts the list size until the index fits: with 30 users, position 55 maps to 25
            // and 47 to 17. users must not be empty, or the loop never ends.
            int index = position;
            while (index >= users.size()) index -= users.size();
            UserItem userItem = users.get(index);
            // Portraits are loaded from the app's assets by file name.
            Picasso.with(holder.image.getContext())
                    .load("file:///android_asset/users/" + userItem.portraitPath)
                    .into(holder.image);
            // The background colour marks each user as winner or loser.
            holder.colorAccent.setBackgroundResource(userItem.isWin ?
                    R.color.win_user_background :
                    R.color.lose_user_background);
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_user_item, parent, false);
            return new Holder(view);
        }

        static class Holder extends RecyclerView.ViewHolder {

            ImageView image;
            View colorAccent;

            public Holder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                colorAccent = itemView.findViewById(R.id.color);
            }
        }
    }
    //////////////////////////USERS
}
