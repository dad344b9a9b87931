package com.callera.rafael.visualizarordem;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Screen for adding a production order. It downloads the order's checklist PDF and, only when that
 * succeeds, appends the order to a local CSV list.
 */
public class AddOrderActivity extends AppCompatActivity {

    private Dialog progressDialog;

    private String productionOrder;
    private String productionLine;
    private String saveDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_order);

        Toolbar toolbar = findViewById(R.id.toolbar_addorder);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        initializeUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.back_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow (android.R.id.home) behaves like the back button.
        switch(item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void initializeUI()
    {
        Spinner spinner = findViewById(R.id.spinnerProductionLine);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this,R.array.line_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        Button btn_add_order = findViewById(R.id.btn_add_order);
        btn_add_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOrderButtonClick(v);
            }
        });
    }

    /**
     * The download starts only when both the order and the line hold non-empty text. Otherwise a
     * toast asks for all fields.
     */
    public void addOrderButtonClick(View view)
    {
        //Verificar field de order.
        EditText edit = findViewById(R.id.editProductionOrder);
        String editValue = edit.getText().toString();
        if(validarCampo(editValue)){
            productionOrder = editValue;
        } else {
            productionOrder = null;
        }

        //Verificar spinner de linha.
        Spinner spinner = findViewById(R.id.spinnerProductionLine);
        String spinnerValue = spinner.getSelectedItem().toString();
        if(validarCampo(spinnerValue)){
            productionLine = spinnerValue;
        }

        //Gerar data atual:
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        // The timestamp uses the device's default time zone. Its format matches the third column
        // of orders_list.csv.
        SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        saveDate = dateformat.format(c.getTime());

        //Se os campos estiverem preenchidos corretamente.
        if(productionLine != null && !productionLine.equals("") && productionOrder != null && !productionOrder.equals(""))
        {
            //ProgressDialog
            progressDialog = ProgressDialog.show(this, "CheckList", "Aguarde o download do CheckList...", false, true);
            //Baixar CheckList.
            DownloadOrderFile downloadFile = new DownloadOrderFile();
            String encodedOrder;
            try {
                // The order goes into a query string, so it is URL-encoded; a space becomes "+".
                // UTF-8 is always supported, so the catch is only a fallback to the raw text.
                encodedOrder = URLEncoder.encode(productionOrder, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encodedOrder = productionOrder;
            }
            //Sending the link which is going to be downloaded as an argument to the download task
            downloadFile.execute("http://checklist-server.example/checklist_control/files/get_checklist.php?field_production_order=" + encodedOrder);
        }
        //Se um campo não estiver preenchido.
        else{
            Toast.makeText(this, "Preencher todas as informações.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the value is usable, meaning non-null and non-empty. It returns false for
     * null or "".
     */
    private Boolean validarCampo(String campoValor){
        Boolean campoValido = false;

        if(campoValor != null){
            campoValido = !campoValor.isEmpty();
        }
        return campoValido;
    }

    /**
     * Appends one line per order as "line;order;date\n". For example, line "L1" with order "123"
     * gives "L1;123;" followed by saveDate. Returns false only when the data directory cannot be
     * created.
     */
    private boolean saveOrderListToFile()
    {
        //Access context.
        final Context context = getApplicationContext();
        //Access app dir of storage.
        File appDirectory = new File( context.getExternalFilesDir(null), "data");

        boolean dirExists = true;

        // have the object build the directory structure, if needed.
        if (!appDirectory.exists())
        {
            dirExists = appDirectory.mkdirs();
        }

        //Se o diretório existe.
        if (dirExists)
        {
            String filename = "orders_list.csv";
            final File newFile = new File(appDirectory, filename);

            String strLine = productionLine + ";" + productionOrder + ";" + saveDate + "\n";

            // The true argument is passed so each saved order adds a line instead of replacing the
            // list.
            FileManager.writeToFile(strLine,newFile, true);

            return true;
        }

        return false;
    }

    /**
     * Called from the background thread. It writes <order>.pdf under checklists. The file name
     * uses the raw order text, not the URL-encoded one.
     */
    private boolean saveCheckListToFile(byte[] fileData)
    {
        //Access context.
        final Context context = getApplicationContext();
        //Access app dir of storage.
        File appDirectory = new File( context.getExternalFilesDir(null), "checklists");

        boolean dirExists = true;

        // have the object build the directory structure, if needed.
        if (!appDirectory.exists())
        {
            dirExists = appDirectory.mkdirs();
        }

        //Se o diretório existe.
        if (dirExists)
        {
            String filename = productionOrder + ".pdf";
            final File newFile = new File(appDirectory, filename);

            //verificar se o arquivo existe antes de salvar (já foi baixado).
            if(newFile.exists())
            {
                return false;
            }
            else {
                return FileManager.writeToFile(fileData,newFile);
            }

        }

        return false;
    }

    /**
     * Needs a window token. With nothing focused, a new unattached View supplies one.
     */
    public void hideKeyboard () {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The result is the downloaded byte count as text. "0" means failure, and onPostExecute checks
     * for exactly that string.
     */
    private class DownloadOrderFile extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Any exception (bad URL, network, I/O) is turned into "0", so nothing escapes the
            // worker thread.
            try {
                //---------------------------------------------
                //Declaração de variáveis.                     |
                //---------------------------------------------
                URL url;
                URLConnection uc;
                InputStream in;
                byte[] fileData;

                //---------------------------------------------
                //Requisição contra o servidor.                |
                //---------------------------------------------
                //Caminho do arquivo no servidor que será baixado.
                url = new URL(params[0]);
                uc = url.openConnection();
                uc.setDoInput(true);
                in = uc.getInputStream();
                //---------------------------------------------

                //---------------------------------------------
                //Conversão da resposta em um array de bytes.  |
                //---------------------------------------------
                //Um InputStream tem que ser transformado em um array de bytes.
                fileData = readBytes(in);
                //---------------------------------------------

                Log.e("Retorno", String.valueOf(fileData.length));

                //---------------------------------------------
                //Verificar se a resposta veio correta.        |
                //---------------------------------------------
                if (fileData.length != 0 && fileData.length != 1)
                {
                    //---------------------------------------------
                    //Salvar arquivo no armazenamento externo do app. |
                    //---------------------------------------------
                    if(!saveCheckListToFile(fileData))
                    {
                        return "0";
                    }
                    return String.valueOf(fileData.length);
                } else {
                    return "0";
                }
                //---------------------------------------------
            } catch (Exception e) {
                return "0";
            }
        }

        /**
         * Reads the whole stream into memory in 1024-byte chunks. It closes the input stream even
         * when a read throws.
         */
        private byte[] readBytes(InputStream in) throws IOException
        {
            // this dynamically extends to take the bytes you read
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            // this is storage overwritten on each iteration with bytes
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            try {
                // we need to know how may bytes were read to write them to the byteBuffer
                int len;
                // read returns -1 at end of stream, which ends the loop. A 0 return would also
                // stop it.
                while ((len = in.read(buffer)) > 0)
                {
                    byteBuffer.write(buffer, 0, len);
                }

                // and then we can return your byte array.
                return byteBuffer.toByteArray();
            }
            finally
            {
                byteBuffer.close();
                in.close();
            }
        }

        private String readString(byte[] bytes) throws IOException
        {
            String texto = new String(bytes);
            Log.e("Retorno", texto);
            return texto;
        }

        @Override
        protected void onPostExecute(String result){
            hideKeyboard();
            progressDialog.dismiss();

            if(result.equals("0"))
            {
                Toast.makeText(AddOrderActivity.this, "Erro ao baixar CheckList!", Toast.LENGTH_LONG).show();
            }
            else {
                if(!saveOrderListToFile())
                {
                    Toast.makeText(AddOrderActivity.this, "Erro ao salvar arquivo!", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(AddOrderActivity.this, "Salvo com sucesso!", Toast.LENGTH_LONG).show();
                    AddOrderActivity.this.finish();
                }
            }
        }
    }
}
