/*
 * Reads weights from a serial scale and writes them to a text file in a folder for each company
 * and user. main lists the serial ports and builds an instance for the port named by the fifth
 * argument, using the static port identifier it has just set. The constructor opens that port,
 * applies the arguments and registers itself as the port's listener. Each data event checks for an
 * exit file, reads the input, keeps only digits and dots, and scales the value. It then writes the
 * weight at once, or, for scale type 3, only after two equal readings in a row.
 */
package comunication;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Comunication implements Runnable, SerialPortEventListener 
{
    /**
     * Set by main just before each construction; the constructor opens whichever identifier it
     * holds at that moment.
     */
    static CommPortIdentifier idPuerto ;
    static Enumeration listaPuertos;
    
    InputStream entrada;      
    SerialPort puertoSerie;    
    Thread tLectura;
    public  Double peso=0.0;   
    public  Double pesoPesada1=0.0;   
    public  Double pesoPesada2=0.0;   
    public  boolean yaPeso=false;
    /**
     * Counter for the type-3 cycle: 1 and 2 mean the next positive reading is stored as the first
     * or second weight, and 3 means the next one starts the comparison.
     */
    public  int pesadas=1;
    public  String empresa="01";
    public  String codusuario="001";
    static String puerto="COM5";
    public  int velocidad=9600;
    public  String tipoBascula="1";
    public  String unidadMedida="";
    /**
     * The raw value is divided by this; it becomes 1000 only when the unit argument is GRAMOS.
     */
    public  int divisor=1;
    
    // Parametros para buscar subsistema
    
    public  int inicioSubs=2;
    public  int finSubs=6;
    public  int ciclos=3;
         
    public Comunication(String args[]) {
        
        // The port is opened before the arguments are read, so the port comes from main's match on
        // args[4]; a port in use ends the process with status 1.
        try {puertoSerie = (SerialPort) idPuerto.open("AplLectura", 2000);}
        catch (PortInUseException e) {System.out.println(e); System.exit(1);}
        
            
     // Arguments are taken in order and any failure, such as fewer than six entries or a
     // non-numeric speed, is swallowed, leaving the fields not yet reached at their defaults.
     try 
     {
      empresa=args[0];    
      codusuario=args[1];
      tipoBascula=args[2];
      unidadMedida=args[3];
      if(unidadMedida.equals("GRAMOS"))divisor=1000;  
      puerto="COM"+args[4];
      velocidad=Integer.parseInt(args[5]);
     }
     catch (Exception e) {
         
     }
     
        
        
        try {entrada = puertoSerie.getInputStream();} catch (IOException e) {System.out.println(e);}        
        try {puertoSerie.addEventListener(this);} catch (TooManyListenersException e) {System.out.println(e);}
        // Data-available events are what call serialEvent; without this flag no reading would be
        // handled.
        puertoSerie.notifyOnDataAvailable(true);        
        // Speed from args[5], or 9600 by default, with 8 data bits, 1 stop bit and no parity.
        try {puertoSerie.setSerialPortParams(velocidad,SerialPort.DATABITS_8,	SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);} catch (UnsupportedCommOperationException e) {System.out.println(e);}
        tLectura = new Thread(this);        
        tLectura.start();
        
        }

    /**
     * The thread only sleeps two seconds and ends; readings are handled in the event callbacks.
     */
    public void run() { try {Thread.sleep(2000);} catch (InterruptedException e) {System.out.println(e);}}
    
    public void serialEvent(SerialPortEvent _ev) 
    {                
        
        // Ruta para salir si es necesario
        
        String rutaSalir="c:/temp/"+empresa+"/"+codusuario+"/salir.txt";             
        // Checked on every port event of any type, so creating salir.txt in the user folder stops
        // the program at the next event.
        File archivoSalir = new File(rutaSalir);
        if(archivoSalir.exists())
        {
         System.out.println(" Aviso. Se termina ejecución por existencia del archivo : "+ rutaSalir);
         System.exit(0);    
        }
        
        switch(_ev.getEventType()) 
        {            
          case SerialPortEvent.DATA_AVAILABLE:                          
          
          // The chunks read in turn are joined, so a reading longer than the buffer is kept whole.
          byte[] bufferLectura = new byte[20];
          boolean  resultado=false;
          boolean  isNumber=false;
          String   lectura1="";
          String   lectura="";
          String   numeros="0123456789.";
          String   sarta="";
          String   sSubCadena="";
          Double   pesoReal=0.0;
          String ruta="c:/temp/"+empresa+"/"+codusuario+"/pesada.txt";
          boolean isValido=true;
          
          // A short pause before reading, so bytes that arrive just after the event are read in
          // the same pass.
          try { Thread.sleep(10); } 
          catch (InterruptedException ex) { Logger.getLogger(Comunication.class.getName()).log(Level.SEVERE, null, ex); }                                
          
          try
          {            
              while(entrada.available()>0)
              {
               int leidos=entrada.read(bufferLectura);
               lectura1=lectura1+new String(bufferLectura,0,leidos);
              }              
             
              // Formateo la salida-----------------------------------------------------
              
              pesoReal=0.0;
              lectura = new String(bufferLectura);
              resultado=false;
              isNumber=false;
              isValido=true;
              numeros="0123456789.";
              sarta="";
              sSubCadena="";
            
                // isValido is set true just above, so this filter always runs and its result
                // replaces the raw buffer text in lectura.
                if(isValido==true)
                {
                 sarta=""; 
                 sSubCadena="";
                 isNumber=false;
                                    
                 // Keeps only digits and dots, in order, dropping signs, letters and spaces; for
                 // example "ST + 1250.5 g" yields "1250.5".
                 for(int i=0; i < lectura1.length();i++)  
                 {  
                  sSubCadena=lectura1.substring(i,i+1); //Obtener la subcadena  
                  resultado=numeros.contains(sSubCadena);  
                  if(resultado)
                  {
                   sarta=sarta+sSubCadena;        
                   isNumber=true;
                  }
                 }
                 lectura=sarta;               
                } 
              
              
            try                              
            { 
             // isNumber stays false when no digit or dot was seen, leaving the weight at 0.0; a
             // string with two dots fails to parse and also gives 0.0. With divisor 1000, 1250.5
             // becomes 1.2505.
             if(isNumber==true)
              pesoReal=Double.parseDouble(lectura)/divisor;                             
            }
            catch(Exception e)  {pesoReal=0.0;}             
         }
         catch (IOException e) {System.out.println(e); }
            
         // For types other than 3, each positive weight replaces the file content; zero or
         // unparsable readings write nothing.
         if(!tipoBascula.equals("3") && pesoReal>0)
         {            
                try
                {
                 File archivo=new File(ruta);
                 if(archivo.exists())archivo.delete();    
                 BufferedWriter bw = new BufferedWriter(new FileWriter(archivo));
                 bw.write(String.valueOf(pesoReal));
                 bw.close();
                 System.out.println(" pesada en archivo : "+pesoReal);
                }
                catch(Exception e ) {  System.out.println(" Error creando pesada en archivo : "+pesoReal); 
                }
                
         }
         
         
          // Pesada a partir de las pesadas  
        
         if(tipoBascula.equals("3") && pesoReal>0)            
         {             
             
             // The first two positive readings are stored; the value of the third positive reading
             // is not used, it only starts the comparison.
             if(pesadas==1) 
             {
                                
              pesadas=pesadas+1;
              pesoPesada1=pesoReal;
              System.out.println("pesada 1  : "+pesoPesada1);
             }
             else if (pesadas==2)
             {
               pesadas=pesadas+1;
               pesoPesada2=pesoReal;  
               System.out.println("pesada 2  : "+pesoPesada2);
             }
             else
             {
               // Exact Double equality: 5.0 then 5.0 writes 5.0, while 5.0 then 5.01 restarts the
               // cycle without writing. Either way the count goes back to 1.
               if(pesoPesada1.compareTo(pesoPesada2)==0 && pesoPesada1>0)
               {
                System.out.println(" Peso actual "+pesoPesada1);  
                pesadas=1;
                try
                {
                 File archivo=new File(ruta);
                 // An existing pesada.txt is left as it is here, so a new stable weight is written
                 // only after that file has been removed.
                 if(!archivo.exists())
                 {
                   BufferedWriter bw = new BufferedWriter(new FileWriter(archivo));
                   bw.write(String.valueOf(pesoPesada1));
                   bw.close();
                 }  
                }
                catch(Exception e ) {  System.out.println(" Error creando pesada en archivo : "+pesoPesada1); }
                pesoPesada1=0.0;
                pesoPesada2=0.0;
               }    
               else
               {
                System.out.println(" diferentes : "+pesoPesada1+" <> "+pesoPesada2+" = "+pesoPesada1.compareTo(pesoPesada2));  
                pesadas=1;
                pesoPesada1=0.0;
                pesoPesada2=0.0;  
               }
             }
         }
        
         
       break;
       default:break;
       }  
     }
                   
             
   public static boolean isNumeric(String str)  
   {  
           // Accepts an optional minus, digits and an optional fraction with digits after the dot:
           // "-12.5" matches, while ".5" and "12." do not.
           return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.  
   }  
       
  public static void main(String [] args) 
  {
        listaPuertos = CommPortIdentifier.getPortIdentifiers();                
        // main needs at least five arguments; args[4] is the port number, so "5" selects COM5.
        puerto="COM"+args[4];
        
        while (listaPuertos.hasMoreElements()) 
        {
            idPuerto = (CommPortIdentifier) listaPuertos.nextElement();            
            // Every serial port whose name matches gets its own instance, built while idPuerto
            // still points at it.
            if (idPuerto.getPortType() == CommPortIdentifier.PORT_SERIAL && idPuerto.getName().equals(puerto)) {
               new Comunication(args);
            }
        }
  }
}
