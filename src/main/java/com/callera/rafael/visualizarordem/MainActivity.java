/*
 * Shows the saved production orders in a list, opens an order's PDF checklist on tap, and deletes
 * orders one by one, by selection, or all at once. Rows come from a semicolon-separated
 * orders_list.csv in the app's external files "data" folder, and the PDFs come from its
 * "checklists" folder. A long press enters selection mode, where taps toggle rows in
 * selectedItemsList. The ListSelectionMode flag decides both what a tap does and which delete
 * action the options menu shows. After any delete, getActionsList rereads the CSV and refreshes
 * the shared list that the adapter displays.
 */
package com.callera.rafael.visualizarordem;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.callera.rafael.visualizarordem.lists.CheckListOrder;
import com.callera.rafael.visualizarordem.lists.OrdersListAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class MainActivity extends AppCompatActivity {

    /**
     * When true, taps toggle row selection instead of opening the PDF, and the menu shows
     * delete-selected in place of delete-all; only setListSelectionMode flips it.
     */
    public boolean ListSelectionMode = false;
    public OrdersListAdapter adapter;
    /**
     * Same list instance handed to the adapter; getActionsList clears and refills it in place so
     * notifyDataSetChanged sees the new rows.
     */
    public ArrayList<CheckListOrder> ActionsList;
    /**
     * Selected rows keyed by their production order text, with the row view kept so its highlight
     * can be reset later. Two rows showing the same order share one key.
     */
    private Map<String, View> selectedItemsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving selection mode empties the map, so onResume is not held back from
                // reloading when the user returns from the add screen.
                cancelSelectionListView();
                Intent addOrder = new Intent(MainActivity.this, AddOrderActivity.class);
                startActivity(addOrder);
            }
        });

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        ListView list = findViewById(R.id.orders_list);

        //Setting the mode of list selection, can be multiple, single, none..
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode the row's order number is the selection key; otherwise the tap
                // opens that order's PDF.
                if (ListSelectionMode)
                {
                    TextView textOrder = view.findViewById(R.id.txtProductionOrder);
                    setSelectedItemList(textOrder.getText().toString(), view);
                }
                else
                {
                    //Open PDF
                    openCheckList(view);
                }

            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("long clicked", "pos: " + position);
                // Only the first long press enters selection mode and selects its row; later long
                // presses are consumed without change. Returning true keeps the press from also
                // firing the click listener.
                if (!ListSelectionMode)
                {
                    TextView textOrder = view.findViewById(R.id.txtProductionOrder);
                    setListSelectionMode();
                    setSelectedItemList(textOrder.getText().toString(), view);
                }
                return true;
            }
        });

        // Created here, before onResume runs and reads its size.
        selectedItemsList = new HashMap<>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.action_delete_selected);
        MenuItem item_all = menu.findItem(R.id.action_delete_all);
        // Runs again after each invalidateOptionsMenu, so the visible delete action and the Up
        // arrow track the current mode; in selection mode the count title set by
        // setSelectedItemList is left in place.
        if (ListSelectionMode)
        {
            item.setVisible(true);
            item_all.setVisible(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        else
        {
            item.setVisible(false);
            item_all.setVisible(true);
            getSupportActionBar().setTitle("Visualizar Ordem");
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        int id = item.getItemId();



        // One builder serves whichever delete case runs; in both dialogs "Não" does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id)
        {
            case android.R.id.home:
                // The Up arrow only shows in selection mode, where onBackPressed cancels the
                // selection.
                onBackPressed();
                return true;

            case R.id.action_delete_all:
                builder.setMessage("Deseja realmente deletar todos os arquivos?")
                        .setTitle("Deletar Ordens");

                builder.setPositiveButton("Sim",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteAllCheckLists();
                            }
                        });

                builder.setNegativeButton("Não",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Nothing
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
                return true;

            case R.id.action_delete_selected:
                // The count is the number of selected keys at the moment the menu item is tapped.
                builder.setMessage("Deseja realmente deletar os " + selectedItemsList.size() + " arquivos selecionados?")
                        .setTitle("Deletar Ordens");

                builder.setPositiveButton("Sim",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteSelectedCheckLists();
                            }
                        });

                builder.setNegativeButton("Não",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Nothing
                            }
                        });

                AlertDialog dialog2 = builder.create();
                dialog2.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }


    }

    private void openCheckList(View view)
    {
        Context context = getApplicationContext();
        // Nothing happens if the checklists folder is missing; the individual PDF is not checked
        // before the viewer is launched.
        File dataPath = new File(context.getExternalFilesDir(null), "checklists");
        if (dataPath.exists())
        {
            TextView textOrder = view.findViewById(R.id.txtProductionOrder);
            // A row showing order 123 resolves to checklists/123.pdf.
            String fileName = textOrder.getText().toString() + ".pdf";
            File newFile = new File(dataPath, fileName);

            // The authority is the package name plus ".fileprovider", which has to match the
            // FileProvider declared for the app.
            Uri fileURI = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".fileprovider",
                    newFile);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileURI, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The read grant lets the external PDF viewer open the content URI; NO_HISTORY keeps
            // the viewer off the back stack once it is left.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }
    }

    /**
     * Parses orders_list.csv into orders, one per line, splitting on ";" as line, order, date;
     * "L1;123;x" yields line L1 and order 123. Lines with fewer than three fields are skipped, and
     * a missing data folder gives an empty list.
     */
    private ArrayList<CheckListOrder> AdicionarChecks()
    {
        ArrayList<CheckListOrder> actions = new ArrayList<>();
        Context context = getApplicationContext();
        File dataPath = new File(context.getExternalFilesDir(null), "data");
        if (dataPath.exists()) //se o arquivo de existe, inicie o processo de leitura
        {
            String fileName = "orders_list.csv";

            File newFile = new File(dataPath, fileName);

            String fileContent = FileManager.readFromFile(newFile);

            Scanner scanner = new Scanner(fileContent);
            //inicialmente o arquivo estara vazio, e sera modificado apenas se uma acao for adicionada, assim temos esse caso de teste para arquivo vazio

            while (scanner.hasNextLine())
            {
                String lineSave = scanner.nextLine();

                CheckListOrder currentAction;

                String[] dataLine = lineSave.split(";");

                if (dataLine.length >= 3)
                {
                    currentAction = new CheckListOrder(dataLine[0], dataLine[1], dataLine[2]);
                    actions.add(currentAction);
                }
            }
            scanner.close();
        }

        return actions;
    }

    /**
     * Reloads the CSV into ActionsList and shows the no-records text when the list is empty. The
     * adapter is created on the first call only; later calls just notify it.
     */
    private void getActionsList()
    {
        ListView lvActions = findViewById(R.id.orders_list);
        ArrayList<CheckListOrder> tempList = AdicionarChecks();
        TextView textView = findViewById(R.id.textViewNoRecords);
        if (tempList.size() == 0)
        {
            textView.setVisibility(View.VISIBLE);
        }
        else
        {
            textView.setVisibility(View.INVISIBLE);
        }

        if (ActionsList == null)
        {
            ActionsList = new ArrayList<>();
        }

        ActionsList.clear();
        ActionsList.addAll(tempList);



        if (adapter == null)
        {
            //Adicionando Linha a  Linha Cada Ação Possível ao ListView
            adapter = new OrdersListAdapter(this, ActionsList);
            lvActions.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }


    }

    /**
     * Reloading inflates new rows, which would orphan the highlighted views still held in
     * selectedItemsList, so the list refreshes on each return only while nothing is selected.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (selectedItemsList.size() == 0) //prevent auto-update after the user has selected listview items
        {
            getActionsList();
        }
    }

    /**
     * Leaves selection mode if it is active, deletes every direct child file of both the data and
     * checklists folders, then reloads so the list shows no records.
     */
    public void deleteAllCheckLists()
    {
        if (ListSelectionMode) {
            cancelSelectionListView();
        }

        Context context = getApplicationContext();
        File dataPath = new File(context.getExternalFilesDir(null), "data");

        File checkListPath = new File(context.getExternalFilesDir(null), "checklists");

        if (dataPath.isDirectory()) {
            String[] children = dataPath.list();
            for (int i = 0; i < children.length; i++) {
                new File(dataPath, children[i]).delete();
            }
        }

        if (checkListPath.isDirectory()) {
            String[] children = checkListPath.list();
            for (int i = 0; i < children.length; i++) {
                new File(checkListPath, children[i]).delete();
            }
        }

        getActionsList();
    }

    public void deleteSelectedCheckLists()
    {

        // When every row is selected, both folders are wiped instead of deleting one order at a
        // time.
        if (selectedItemsList.size() == adapter.getCount())
        {
            deleteAllCheckLists();

        }
        else
        {
            // For each selected order, removes its CSV line, then its PDF if the checklists folder
            // exists.
            for (String currentItem : selectedItemsList.keySet()) {
                DeleteOrderFromFileOrders(currentItem);
                Context context = getApplicationContext();
                File checkListPath = new File(context.getExternalFilesDir(null), "checklists");

                if (checkListPath.exists()) {

                    String fileName = currentItem + ".pdf";

                    File newFile = new File(checkListPath, fileName);
                    newFile.delete();
                }
            }

            // The reload inflates fresh rows, so the old highlights disappear without resetting
            // each view.
            getActionsList();
        }


        // deleteAllCheckLists may already have left selection mode
        if (ListSelectionMode)
        {
            setListSelectionMode();
        }
        // Cleared last so onResume reloads again and no stale row views remain.
        selectedItemsList.clear();

    }

    /**
     * Flips ListSelectionMode. invalidateOptionsMenu only schedules the menu rebuild, so
     * onCreateOptionsMenu runs after the flip and sees the new value.
     */
    private void setListSelectionMode()
    {
        invalidateOptionsMenu();
        if (!ListSelectionMode)
        {
            ListSelectionMode = true;
        }
        else
        {
            ListSelectionMode = false;
        }
    }

    /**
     * Toggles one row: a selected row turns white and is removed, an unselected one turns light
     * green and is added. Removing the last selection leaves selection mode. With two rows
     * selected the title reads "2 Ordens Selecionadas"; at zero the title is left for
     * onCreateOptionsMenu to reset.
     */
    private void setSelectedItemList(String productionOrder, View view)
    {
        if (selectedItemsList.containsKey(productionOrder))
        {
            view.setBackgroundColor(Color.WHITE);
            selectedItemsList.remove(productionOrder);
            if (selectedItemsList.size() == 0)
            {
                setListSelectionMode();
            }
        }
        else
        {
            view.setBackgroundColor(Color.rgb(230, 240, 220));
            selectedItemsList.put(productionOrder, view);
        }

        if(selectedItemsList.size() > 0)
        {
            if (selectedItemsList.size() == 1)
            {
                getSupportActionBar().setTitle("1 Ordem Selecionada");
            }
            else
            {
                getSupportActionBar().setTitle(selectedItemsList.size() + " Ordens Selecionadas");
            }
        }
    }

    /**
     * With no selection this returns early, so it never toggles the mode from an empty state.
     * Otherwise it whitens each held row, clears the map and leaves selection mode.
     */
    private void cancelSelectionListView()
    {
        if (selectedItemsList.size() == 0){
            return;
        }
        for (View currentItem : selectedItemsList.values())
        {
            currentItem.setBackgroundColor(Color.WHITE);
        }
        selectedItemsList.clear();
        setListSelectionMode();
    }

    @Override
    public void onBackPressed()
    {
        // Back exits selection mode before it can close the activity.
        if (ListSelectionMode)
        {
            cancelSelectionListView();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Rewrites orders_list.csv, keeping every line whose second field is not the given order and
     * ending each kept line with "\n". For order 123, "L1;123;x" is dropped, while lines with only
     * one field are always kept.
     */
    public void DeleteOrderFromFileOrders(String productionOrder)
    {
        Context context = getApplicationContext();
        File dataPath = new File(context.getExternalFilesDir(null), "data");
        if (dataPath.exists()) //se o arquivo de existe, inicie o processo de leitura
        {
            String fileName = "orders_list.csv";

            File newFile = new File(dataPath, fileName);

            String fileContent = FileManager.readFromFile(newFile);
            StringBuilder sb = new StringBuilder();

            Scanner scanner = new Scanner(fileContent);
            //inicialmente o arquivo estara vazio, e sera modificado apenas se uma acao for adicionada, assim temos esse caso de teste para arquivo vazio
            while (scanner.hasNextLine())
            {

                String line = scanner.nextLine();
                String[] split = line.split(";");

                if (split.length > 1 && split[1].equals(productionOrder))
                {

                }
                else
                {
                    sb.append(line);
                    sb.append("\n");
                }
            }
            FileManager.writeToFile(sb.toString(), newFile, false);
            scanner.close();
        }
    }
}
