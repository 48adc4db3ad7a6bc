/*
 * Turns live stock-index quotes into music and a 3D bar display in a Processing sketch. Timer
 * tasks fetch the selected index's quote page at intervals, parse the value into digits, and map
 * those digits to a pitch range, a note duration and a random offset range, all held in shared
 * fields. A background thread loops, playing eight-note runs on a MIDI synthesizer and writing
 * each pitch into the partition bars and note names that draw() renders. An options screen, driven
 * from draw() and the mouse callbacks, lets the user pick the index and instrument from scrolling
 * lists and toggle checkboxes whose changes are applied on mouse release.
 */
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.midi.Instrument;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

/**
 * Sketch state lives in instance fields declared next to the inner classes that use them; the
 * inner classes are non-static, so they read and write these fields and call Processing drawing
 * methods directly.
 */
public class bourse_gui_8 extends PApplet {
  int oct;

  /**
   * Set by the PlayMidi constructor when it loads the soundbank file.
   */
  private Soundbank soundBank; // la soundbank contenant les sons d'origine
  String instruments[];

  // GUI
  String indices[] = {"Cac40", "Dow Jones", "Nikkei", "Ftse 100", "Nasdaq", "Dax", "Swiss Market"};
  PFont font;
  PFont font2;
  PFont font3;
  // Boutons images
  PImage btnBourse;
  PImage btnBourseOn;
  PImage btnPartition;
  PImage btnPartitionOn;
  PImage btnMusique;
  PImage btnMusiqueOn;
  PImage btnCredit;
  PImage btnCreditOn;
  PImage btnRetour;
  PImage btnRetourOn;
  PImage imgOptions;
  PImage imgBourse;
  PImage imgPartition;
  PImage imgMusique;
  PImage imgCredits;
  PImage btnOptions;
  PImage btnOptionsOn;

  /**
   * A field initializer, so it runs when the sketch object is built, before setup(), and the
   * synthesizer is open before any timer or the music thread uses it.
   */
  PlayMidi synth = new PlayMidi();

  int music;

  public void settings() {
    // The OpenGL renderer is needed for the box() and spotLight() calls used to draw the
    // partitions in 3D.
    size(800, 500, OPENGL);
    smooth();
  }

  public void setup () {

    surface.setTitle("Bourse > Partition > Musique v.08-7-4 ");

    font = loadFont("Garamond-18.vlw");
    font2 = loadFont("Garamond-48.vlw");
    font3 = loadFont("Garamond-Bold-25.vlw");

    // Charger les Instruments
    instruments = loadStrings(sketchPath("instruments.txt"));

    // Lancer le timer
    duree = new Duree();
    // Each task constructor schedules itself on its own Timer with no initial delay, so quote
    // fetching and range updates begin as soon as setup creates them.
    duree2 = new Duree2();
    duree3 = new Duree3();


    // Images
    btnBourse = loadImage("btn_bourse.png");
    btnBourseOn = loadImage("btn_bourse_on.png");
    btnPartition = loadImage("btn_partition.png");
    btnPartitionOn = loadImage("btn_partition_on.png");
    btnMusique = loadImage("btn_musique.png");
    btnMusiqueOn = loadImage("btn_musique_on.png");
    btnCredit = loadImage("btn_credit.png");
    btnCreditOn = loadImage("btn_credit_on.png");
    btnRetour = loadImage("btn_retour.png");
    btnRetourOn = loadImage("btn_retour_on.png");
    imgOptions = loadImage("options.png");
    imgBourse = loadImage("bourse.png");
    imgPartition = loadImage("partition.png");
    imgMusique = loadImage("musique.png");
    imgCredits = loadImage("credits.png");
    btnOptions = loadImage("btn_options.png");
    btnOptionsOn = loadImage("btn_options_on.png");

    // Eight bars placed 80 pixels apart from x=120, one per note of a run; playOctave updates slot
    // i.
    for (int i = 0; i < partition.length; i++)
      partition[i]=new Partition(120 + (i * 80));

    // After the partitions exist, since the music thread updates them from its first note.
    thread.start();
  }

  public void draw() {

    background(128, 128, 128);

    // While options are closed, the main screen draws the current index and value, the Options
    // button, and the note names and bars written by the music thread.
    if (option==false) {
      main_screen.afficher();
      main_screen.bouton(640, 460); // Options

      // Afficher  notes
      if (display_note==1)
      {
        for (int i = 0; i < partition.length; i++) {
          textFont(font3, 20);
          fill(255);
          // type_note is filled by noteName from the music thread; the names are spaced 85 pixels
          // apart from x=80.
          text(type_note[i], 80+(i*85), 430);
        }
      }
      
      // The spotlight is set once per frame through the first bar. It must come before the bars
      // are drawn so that their boxes are lit.
      partition[0].light();

      // Afficher partitions
      if (display_partition==1) {
        for (int i = 0; i < partition.length; i++)
        {
          partition[i].draw();
        }
      }
    }

    // Options


    if (option==true)
    {
      menu.selection();
    }
  }

  // --------------------------------------------- Classes
  Convert_data cd = new Convert_data();//Convertir les données en chiffres

  String num_1;
  String num_2;
  String num_3;
  String val_finale;
  String val_finale2;

  float num_finale;
  int num_entier;
  int num_finale2;
  int num_finale3;
  int num_finale4;

  class Convert_data
  {

    public void conversion()
    {
      // Layout with one digit before a separator: index 1 is dropped and indices 2 to 7 are kept.
      // Example: "5,234.56" gives "5234.56", so num_finale is 5234.56, num_entier 5234,
      // num_finale2 5 (tenths) and num_finale3 6 (hundredths), taken from the fraction rounded to
      // hundredths.
      if (nb_de_chiffres==0)
      {
        num_1 = parserstring.substring(0,1);
        num_2 = parserstring.substring(2,8);

        val_finale=num_1+num_2;

        // Units digit in layout 0: for "5,234.56" index 4 is '4', so num_finale4 is 4, which
        // noteDuration turns into 420 ms.
        val_finale2 = parserstring.substring(4,5);
        num_finale4 = parseInt(val_finale2);

        num_finale= parseFloat(val_finale);
        num_entier = parseInt(num_finale);
        // Rounding to whole hundredths keeps a float fraction just under .56 from giving 55
        // instead of 56.
        int centiemes = round((num_finale-num_entier)*100);
        num_finale2=centiemes/10;
        num_finale3=centiemes%10;
      }

      // Layout 1 keeps indices 0-1 and 3-6: "12,345.67" gives "12345.", so num_finale and
      // num_entier are both 12345. num_finale2, num_finale3 and num_finale4 keep their previous
      // values.
      if (nb_de_chiffres==1)
      {
        num_1 = parserstring.substring(0,2);
        num_2 = parserstring.substring(3,7);

        val_finale=num_1+num_2;
        num_finale= parseFloat(val_finale);
        num_entier = parseInt(num_finale);
      }
    }
  }
  
  Conversion_note conversion_note = new Conversion_note();//convertit la valeur en note sur une octave
  int note_min2;
  int note_max2;
  
  int duration; // duree
  
  /**
   * One note name per partition slot, written by noteName on the music thread and drawn by draw().
   */
  String type_note[] = {" "," "," "," "," "," "," "," "};
  
  
  class Conversion_note
  {

    /**
     * Maps a digit to an inclusive range of MIDI notes from 60 upward, which Duree uses to draw
     * notePlus. Digit 5 gives 69..70 and digit 2 gives the single note 64. A digit outside 0..9
     * leaves note_min and note_max unchanged.
     */
    public void pitchRange(int digit)
    {
      if (digit==0)
      {
        note_min=60;
        note_max=61;
      }

      if (digit==1)
      {
        note_min=62;
        note_max=63;
      }
      
      if (digit==2)
      {
        note_min=64;
        note_max=64;
      }

      if (digit==3)
      {
        note_min=65;
        note_max=66;
      }
      
      if (digit==4)
      {
        note_min=67;
        note_max=68;
      }
      if (digit==5)
      {
        note_min=69;
        note_max=70;
      }
      
      if (digit==6)
      {
        note_min=71;
        note_max=71;
      }

      if (digit==7)
      {
        note_min=72;
        note_max=73;
      }
      
      if (digit==8)
      {
        note_min=74;
        note_max=75;
      }
      if (digit==9)
      {
        note_min=76;
        note_max=76;
      }
    }
    
    /**
     * Maps a digit to an inclusive semitone offset range that playOctave draws from for every note
     * of a run. Digit 6 gives -12..12 and digit 9 moves notes down one to two octaves. Other
     * values keep the previous range, which starts at 0..0.
     */
    public void offsetRange(int digit)
    {
      if (digit==0)
      {
        note_min2=0;
        note_max2=24;
      }
      
      if (digit==1)
      {
        note_min2=0;
        note_max2=8;
      }
      
      if (digit==2)
      {
        note_min2=-8;
        note_max2=0;
      }
      
      if (digit==3)
      {
        note_min2=0;
        note_max2=4;
      }
      
      if (digit==4)
      {
        note_min2=-4;
        note_max2=4;
      }
      
      if (digit==5)
      {
        note_min2=-24;
        note_max2=0;
      }
      
      if (digit==6)
      {
        note_min2=-12;
        note_max2=12;
      }

      if (digit==7)
      {
        note_min2=12;
        note_max2=24;
      }
      
      if (digit==8)
      {
        note_min2=-1;
        note_max2=1;
      }
      
      if (digit==9)
      {
        note_min2=-24;
        note_max2=-12;
      }
    }
    
    /**
     * Note length in milliseconds, from 300 for digit 0 to 570 for digit 9; playNote sleeps this
     * long between note-on and note-off.
     */
    public void noteDuration(int digit)
    {
      duration= 300+(digit*30);
    }

    /**
     * Writes the French note name of the pitch, by its place in the octave, into type_note[index].
     * index must be 0 to 7.
     */
    public void noteName(int pitch, int index)
    {
      // Reduces a pitch to its place in the octave above 60: 76 becomes 60 + 4 = 64, written as
      // Mi. A pitch whose remainder is negative matches no branch and leaves the slot as it was.
      pitch = 60 + pitch % 12;
      if (pitch==60)
      {
        type_note[index] = " Do ";
      }

      if (pitch==61)
      {
        type_note[index] = " Do #";
      }

      if (pitch==62)
      {
        type_note[index] = " Ré ";
      }

      if (pitch==63)
      {
        type_note[index] = " Ré #";
      }

      if (pitch==64)
      {
        type_note[index] = " Mi ";
      }

      if (pitch==65)
      {
        type_note[index] = " Fa";
      }

      if (pitch==66)
      {
        type_note[index] = " Fa # ";
      }
      if (pitch==67)
      {
        type_note[index] = " Sol ";
      }

      if (pitch==68)
      {
        type_note[index] = " Sol # ";
      }

      if (pitch==69)
      {
        type_note[index] = " La ";
      }

      if (pitch==70)
      {
        type_note[index] = " La #";
      }

      if (pitch==71)
      {
        type_note[index] = " Si ";
      }
    }
  }
  int nb_de_chiffres;
  

  Flux fl =new Flux();// URL des fluxs

  /**
   * Index selector from 1 to 7, set by Marqueur2 from the Bourse list or at random by Duree2;
   * type_flux reads it on each fetch.
   */
  int flux = 1;

  class Flux
  {
    public void type_flux() // Changer de Served au millieu de la lecture
    {
      // flux 0 blanks the URL and name, and 1 to 7 match the rows of indices. Dow Jones and
      // Nikkei, quoted above ten thousand, take layout 1; every branch sets the same slice end.
      if (flux == 0)
      {
        URL=" ";
        nom_indice=" ";
        nb_de_chiffres=0;
        t_value = 61;
      }
      if (flux==1)
      {
        URL="http://finance.yahoo.com/q?s=%5EFCHI";
        nom_indice = "CAC 40: ";
        nb_de_chiffres=0;
        t_value = 61;
      }
      if (flux==2)
      {
        URL="http://finance.yahoo.com/q?s=^DJI";
        nom_indice = "DOW JONES: ";
        nb_de_chiffres=1;
        t_value = 61;
      }
      if (flux==3)
      {
        URL="http://finance.yahoo.com/q?s=%5EN225";
        nom_indice = "NIKKEI: ";
        nb_de_chiffres=1;
        t_value = 61;
      }
      if (flux==4)
      {
        URL="http://finance.yahoo.com/q?s=%5EFTSE";
        nom_indice = "FTSE 100: ";
        nb_de_chiffres=0;
        t_value = 61;
      }
      if (flux==5)
      {
        URL="http://finance.yahoo.com/q?s=%5EIXIC";
        nom_indice = "NASDAQ: ";
        nb_de_chiffres=0;
        t_value = 61;
      }
      if (flux==6)
      {
        URL="http://finance.yahoo.com/q?s=%5EGDAXI";
        nom_indice = "DAX: ";
        nb_de_chiffres=0;
        t_value = 61;
      }
      if (flux==7)
      {
        URL="http://finance.yahoo.com/q?s=^SSMI";
        nom_indice = "Swiss market: ";
        nb_de_chiffres=0;
        t_value = 61;
      }
    }
    
  }
  
  Indices indice = new Indices(); // Action du menu Indices 

  int rect_taille_2 = 10;

  int rect_taille_y_2 = 190;

  float dif_y_2 = 0.0f;
  float y2_2 = 165;

  class Indices
  {
    float x = 360;
    float y = 160;


    public void ascenceur()
    {
      noFill();
      stroke(255);
      rectMode(CORNER);
      rect(355, 132, 190, 230);
      rect(545, 132, 20, 230);
      textFont(font, 18);

      noStroke();
      fill(255);
      triangle(550, 145, 560, 145, 555, 135);
      triangle(550, 350, 560, 350, 555, 360);
    }

    /**
     * Clamps the scroll position y2_2 to 165..330 and draws all seven index names 20 pixels apart,
     * shifted up by nb_item_2 rows; reaching the bottom sets nb_item_2 to 200.
     */
    public void afficher()
    {

      if (y2_2 <= 165)
        y2_2 = 165;
      if (y2_2 >= 330)
      {
        nb_item_2 = 200;
        y2_2 = 330;
      }

      rect (550, 150, rect_taille_2, rect_taille_y_2);
      
      for (int i = 0; i < indices.length; i++)
      {
        fill(255);
        text(indices[i], x, 160+(i-nb_item_2)*20);
      }
    }
  }
  
  Instruments i1 = new Instruments();// Action du menu instruments: Barre de déffilement
  
  int rect_taille = 5;
  int rect_taille_y = 15;

  boolean bover = false;
  boolean locked = false;
  float dif_y = 0.0f;
  float y2 = 165;
  int nb_item;

  class Instruments
  {
    float x = 360;
    float y = 160;


    /**
     * Draws the list frame and scroll track and records whether the mouse is over the thumb, in
     * bover, which mousePressed reads. While the mouse is held on the up or down arrow, each frame
     * steps nb_item by one and the thumb by 0.8 pixel.
     */
    public void ascenceur()
    {
      noFill();
      stroke(255);
      rectMode(CORNER);
      rect(355, 132, 190, 230);
      rect(545, 132, 20, 230);
      textFont(font, 18);

      noStroke();
      fill(255);
      triangle(550, 145, 560, 145, 555, 135);
      triangle(550, 350, 560, 350, 555, 360);

      // Déterminer si la souris passe sur le slider
      if (mouseX >= 550 && mouseX <=565 && mouseY > y2-rect_taille_y && mouseY < y2+rect_taille_y)
      {
        bover = true;
      }
      else
      {
        bover = false;
      }

      if (mouseX >= 550 && mouseX <=565)
      {
        if (mouseY >= 140 && mouseY <=150)
        {
          if (mousePressed)
          {
            println("haut");
            nb_item--;
            y2-=0.8f;
          }
        }
        if (mouseY >=350 && mouseY <=360)
        {
          if (mousePressed)
          {
            println("bas");
            nb_item++;
            y2+=0.8f;
          }
        }
      }

      // Keeps the first shown row from going below zero while the up arrow is held.
      if (nb_item <= 0) {
        nb_item = 0;
      }
    }

    public void afficher()
    {

      if (y2 <= 165)
        y2 = 165;
      if (y2 >= 330)
      {
        nb_item = 200;
        y2 = 330;
      }

      rectMode(CENTER);
      rect (555, y2, rect_taille, rect_taille_y);
      // Shows ten rows 20 pixels apart from y=160. View row k shows instruments[2*nb_item + k],
      // the same doubling Marqueur uses to turn a highlighted row back into an index.
      for (int i = 0 + nb_item; i <10+ nb_item; i++)
      {
        if (nb_item >= 200) {
          nb_item = 200;
        }

        fill(255);
        text(instruments[i+nb_item], x, 160+(i-nb_item)*20);
      }
    }
  }

  /**
   * Grabs the instrument thumb or the slider knob only if the hover flags from the last frame say
   * the press is on them. It stores the grab offset so that dragging keeps the thumb's position
   * relative to the cursor.
   */
  public void mousePressed() {
    if (bover) {
      locked = true;
      fill(255, 255, 255);
    } else {
      locked = false;
    }
    dif_y = mouseY-y2;

    if (bover2) {
      locked2 = true;
      fill(255,255,255);
    } else {
      locked2 = false;
    }
    bdifx2 = mouseX-bx2;
    bdify2 = mouseY-by2;
  }

  public void mouseDragged() {
    if (locked) {
      y2 = mouseY-dif_y;
      // The thumb position sets the first list row: y2 of 165 gives 0 and 330 gives 198.
      nb_item =parseInt((y2-165)*1.2f);
    }
    if (locked2) {
      bx2 = mouseX-bdifx2;
    }
  }

  /**
   * Applies the checkbox click recorded by Cases. mouse_rlz names the box: 1 random index, 2
   * music, 3 random instrument, 4 bars, 5 note names, 6 lighting, 7 2D display. The first branch
   * of each pair clears mouse_rlz, so the second branch cannot flip the flag back in the same
   * release.
   */
  public void mouseReleased() {
    locked = false;
    locked2 = false;

    if (mouse_rlz==1 && random_bourse == 0)
    {
      random_bourse = 1;
      mouse_rlz=0;
    }
    if (mouse_rlz==1 && random_bourse ==1)
    {
      random_bourse = 0;
      mouse_rlz =0;
    }
    // Turning music off sets the velocity to 0. MIDI treats a note-on with velocity 0 as a
    // note-off, so the music thread keeps running silently.
    if (mouse_rlz==2 && interrupteur==1)
    {
      musique_on_off=0;
      son_volume=0;
      mouse_rlz=0;
    }

    if (mouse_rlz==2 && interrupteur==0)
    {
      musique_on_off=1;
      son_volume=70;
    }
    if (mouse_rlz==3 && random_instrument==0)
    {
      random_instrument =1;
      mouse_rlz=0;
    }
    if (mouse_rlz==3 && random_instrument==1)
    {
      random_instrument =0;
      mouse_rlz = 0;
    }
    if (mouse_rlz ==4 && display_partition==0)
    {
      display_partition = 1;
      mouse_rlz=0;
    }
    if (mouse_rlz ==4 && display_partition==1)
    {
      display_partition=0;
      mouse_rlz=0;
    }
    if (mouse_rlz==5 && display_note == 0)
    {
      display_note = 1;
      mouse_rlz=0;
    }
    if(mouse_rlz==5 && display_note ==1)
    {
      display_note = 0;
      mouse_rlz=0;
    }
    if(mouse_rlz==6 && display_ombre ==0)
    {
      display_ombre=1;
      mouse_rlz=0;
    }
    if(mouse_rlz==6 && display_ombre==1)
    {
      display_ombre=0;
      mouse_rlz=0;
    }
    if(mouse_rlz==7 && display_2d ==0)
    {
      display_2d=1;
      mouse_rlz=0;
    }
    if(mouse_rlz==7 && display_2d==1)
    {
      display_2d=0;
      mouse_rlz=0;
    }
  }
  
  Main_screen main_screen = new Main_screen();//GUI - Menu Options

  boolean option = false;

  class Main_screen
  {
    public void _cursor(int x, int y)
    {
      if (mouseX >= x && mouseX <= x+780 && mouseY >= y && mouseY <=y+440)
      {
        noCursor();
      }
      else
      {
        cursor();
      }
    }

    /**
     * Draws the Options button over a 150 by 30 area and shows its highlighted image while
     * hovered. Holding the mouse on it sets option, and draw() shows the menu from the next frame.
     */
    public void bouton(int _x, int _y)
    {
      image (btnOptions, _x, _y);
      if (mouseX >= _x && mouseX <= _x+150 && mouseY >= _y && mouseY <= _y+30)
      {
        image (btnOptionsOn, _x, _y);
        if (mousePressed)
        {
          option = true;
        }
      }
    }

    /**
     * Prints the index name followed by the last parsed value, which stays 0.0 until a quote has
     * been read.
     */
    public void afficher()
    {
      rectMode(CORNER);
      noStroke();
      fill(0);
      rect(10, 10, 780, 440);
      fill(255);
      textFont(font2, 48);
      text(nom_indice+num_finale, 20, 50);
      erreur();
    }

    /**
     * Status from error and num_finale: connecting before any value with no error, connected once
     * a value of 1 or more has been read, and no connection whenever the last fetch failed, even
     * if an older value is still shown.
     */
    public void erreur()
    {
      String nb[]={"Connexion en cours", "Connecté", "Pas de connexion"};

      if (num_finale==0 && error==0)
      {
        textFont(font, 18);
        text(nb[0], 20, 480);
      }
      if (num_finale>=1 && error==0)
      {
        textFont(font, 18);
        text(nb[1], 20, 480);
      }
      if (num_finale==0 & error==1)
      {
        textFont(font, 18);
        text(nb[2], 20, 480);
      }
      if (num_finale>=1 && error==1)
      {
        textFont(font, 18);
        text(nb[2], 20, 480);
      }
    }
  }
  
  Marqueur m1 = new Marqueur();//GUI - Menu Musique-Instruments
  int ligne = 0;
  int nb_instru = 0;

  class Marqueur
  {
    float rect_y = 142;

    /**
     * Moves the highlight to the row under a pressed mouse. i runs upward and each test bounds the
     * row only from above, at 390, so the last matching row wins, which is the row just under the
     * cursor.
     */
    public void position()
    {

      for (int i = 0; i<10; i++)
      {
        fill(255);
        if (mouseX >= 360 && mouseX <=540 && mouseY >=145+(i*20) && mouseY <=390)
        {
          if (mousePressed)
          {
            rect_y=142+(i*20);
          }
        }
      }
    }

    public void afficher()
    {
      fill(255);
      rectMode(CORNER);
      rect(360, rect_y, 180, 23);
      fill(128);
      // Turns the highlight position back into an index: rect_y 142 gives 142/20 - 2 = 5.1,
      // truncated to 5, so with nb_item 0 the entry is 0. Each row lower adds one and each
      // scrolled row adds two.
      ligne = parseInt(((rect_y/20)-2)+(nb_item*2));
      text(instruments[ligne-5], 360, 20+rect_y);
      nb_instru = ligne-5;
    }
  }
  
  Marqueur2 m2 = new Marqueur2();// Menu Bourse - GUI
  int ligne2;
  int nb_item_2;

  class Marqueur2
  {
    float rect_y = 142;

    public void position()
    {
      for (int i = 0; i<indices.length; i++)
      {
        fill(255);
        if (mouseX >= 360 && mouseX <=540 && mouseY >=145+(i*20) && mouseY <=390)
        {
          if (mousePressed)
          {
            rect_y=142+(i*20);
          }
        }
      }
    }

    public void afficher()
    {
      fill(255);
      rectMode(CORNER);
      rect(360, rect_y, 180, 23);
      fill(128);
      // Same arithmetic as Marqueur: the first row gives ligne2 5, index 0 (Cac40) and flux 1,
      // matching the numbering in Flux.
      ligne2 = parseInt(((rect_y/20)-2)+(nb_item_2*2));
      text(indices[ligne2-5], 360, 20+rect_y);
      flux = ligne2-4;
    }
  }
  
  Menu menu = new Menu();//GUI - Menu
  int nb_menu = 1;

  class Menu
  {
    /**
     * Draws the menu buttons and highlights the hovered one. While the mouse is held, it sets
     * nb_menu (1 Bourse, 2 Partition, 3 Music, 4 Credits) or closes options with Retour; the
     * chosen page is drawn over it in the same frame.
     */
    public void selection()
    {
      // Image du menu
      image(imgOptions, 50, 50);
      image(btnBourse, 50, 150);
      image(btnPartition, 50, 200);
      image(btnMusique, 50, 250);
      image(btnCredit, 50, 300);
      image(btnRetour, 50, 350);

      // Si mouse cliquant sur les boutons options
      if (mouseX >= 50 && mouseX <=200)
      {
        // Bouton bourse
        if (mouseY >=150 && mouseY <= 180 && mousePressed == false)
        {
          image(btnBourseOn, 50, 150);
        }
        if (mouseY >=150 && mouseY <= 180 && mousePressed)
        {
          nb_menu=1;
        }

        // Bouton partition
        if (mouseY >=200 && mouseY <= 230 && mousePressed == false)
        {
          image(btnPartitionOn, 50, 200);
        }
        if (mouseY >=200 && mouseY <= 230 && mousePressed)
        {
          nb_menu=2;
        }

        //Bouton musique
        if (mouseY >=250 && mouseY <= 280 && mousePressed == false)
        {
          image(btnMusiqueOn, 50, 250);
        }
        if (mouseY >=250 && mouseY <= 280 && mousePressed)
        {
          nb_menu=3;
        }

        // Bouton credits
        if (mouseY >=300 && mouseY <= 330 && mousePressed == false)
        {
          image(btnCreditOn, 50, 300);
        }
        if (mouseY >=300 && mouseY <= 330 && mousePressed)
        {
          nb_menu=4;
        }

        // Bouton retour
        if (mouseY >=350 && mouseY <= 380 && mousePressed == false)
        {
          image(btnRetourOn, 50, 350);
        }
        if (mouseY >=350 && mouseY <= 380 && mousePressed)
        {
          option=false;
        }
      }

      // IF nb_menu==1 then menu bourse
      if (nb_menu==1)
      {
        // Image du menu
        image(btnBourseOn, 50, 150);
        image(imgBourse, 180, 52);
        menu.bourse();
      }

      if (nb_menu==2)
      {
        // Image du menu
        image(btnPartitionOn, 50, 200);
        image(imgPartition, 186, 52);
        menu.partition();
      }

      if (nb_menu==3)
      {
        // Image du menu
        image(btnMusiqueOn, 50, 250);
        image(imgMusique, 185, 52);
        menu.musique();
      }

      if (nb_menu==4)
      {
        // Image du menu
        image(btnCreditOn, 50, 300);
        image(imgCredits, 175, 52);
        menu.credits();
      }
    }

    public void bourse()
    {
      indice.ascenceur();
      indice.afficher();
      m2.position();
      m2.afficher();
      menu2.afficher(350, 400, 2);
      // Box number 1, so mouseReleased flips random_bourse.
      cases.afficher(330, 388, random_bourse, 1);
    }

    public void musique()
    {
      i1.ascenceur();
      i1.afficher();
      m1.position();
      m1.afficher();
      menu2.afficher(350, 400, 0);
      menu2.afficher(350, 425, 1);
      cases.afficher(330, 388, musique_on_off, 2);
      cases.afficher(330, 413, random_instrument, 3);
    }

    public void partition()
    {
      menu2.afficher(350, 160, 3);
      menu2.afficher(350, 185, 4);
      menu2.afficher(350, 210, 8);
      menu2.afficher(350, 235, 9);
      cases.afficher(330, 148, display_partition, 4);
      cases.afficher(330, 173, display_note, 5);
      cases.afficher(330, 198, display_ombre, 6);
      cases.afficher(330, 223, display_2d, 7);
    }

    public void credits()
    {
      menu2.afficher(350, 200, 5);
    }
  }
  
  // --------------------------------------------- Variables
  String menu_texte[] = {"Musique activée", "Instruments aléatoires", "Tour du monde des bourses", "Afficher la partition", 
                         "Afficher le nom des notes", "Bourse>Partition>Musique \nVersion 0.8-7-4\n\n 2006-2008 Jean Martin", "Tempo", 
                         "Fréquence de mise à jour", "Activer éclairage", "Affichage classique "};

  Menu2 menu2 = new Menu2();

  Cases cases = new Cases();

  Select select = new Select();
  
  int interrupteur; // record interrupteur data 

  int tempo = 100; // Vitesse de la lecture

  int maj = 10; // Vitesse de mise a jour du flux

  int random_bourse = 0; // Choisir automatiquement les indices

  int random_instrument = 0; // Choisir automatiquement les instruments 

  int musique_on_off = 1; // Activer la musique
  
  int display_partition = 1; // Afficher la partition

  int display_note= 1 ;//Afficher les notes

  int display_ombre = 1;// Afficher effet

  int display_2d = 0;

  /**
   * Number of the checkbox pressed, set by Cases and consumed and reset by mouseReleased; 0 means
   * no click is pending.
   */
  int mouse_rlz;

  boolean bover2 = false;
  boolean locked2 = false;
  float bdifx2 = 0.0f;
  float bdify2 = 0.0f;
  float bx2 = 445;
  float by2 = 435;
  
  class Menu2
  {
    public void afficher(int x, int y, int index)
    {
      textFont(font);
      fill(255);
      text(menu_texte[index], x, y);
    }
  }
  
  class Cases //Cases a cocher
  {
    /**
     * Draws a 12-pixel box, crossed when etat is 1. A press inside only records the box number and
     * its current state; the flag changes in mouseReleased, so holding the mouse over several
     * frames toggles it once.
     */
    public void afficher(int x, int y, int etat, int numero)
    {
      rectMode(CORNER);
      noFill();
      stroke(255);
      rect(x, y, 12, 12);

      if (mouseX >= x && mouseX <=x+12 && mouseY >=y && mouseY <=y+12)
      {
        if (mousePressed)
        {
          mouse_rlz=numero;
          interrupteur=etat;
        }
      }


      if (etat==1)
      {
        line(x, y, x+12, y+12);
        line(x+12, y, x, y+12);
      }
    }
  }
  
  class Select
  {

    int bs = 5;

    /**
     * Draws a slider whose knob bx2 is clamped to 345..545 and whose hover flag bover2 lets
     * mousePressed grab it. With _f 0, maj becomes (bx2 - 345) / 10 * 1000, so the far right gives
     * 20000 and that value is shown; otherwise tempo is set to _f.
     */
    public void afficher(int _choix, int _f, int offset, int _choix2)
    {
      rectMode(CORNER);
      noFill();
      rect(330, 420+offset, 230, 50);
      fill(255);
      noFill();
      rect(340, 430+offset, 210, 10);




      textFont(font);

      if (_f==0)
      {
        maj = _choix2/1000;
        maj =parseInt(((bx2-345)/10)*1000);
        _f=maj;
      }
      else
      {
        tempo = _choix2;
        tempo = parseInt((bx2-345));
        tempo = _f;
      }
  
     
  

      if (bx2 >= 545)
        bx2 = 545;
      if (bx2 <=345)
        bx2=345;



      text(menu_texte[_choix]+": "+_f+" S", 340, 460+offset);
      if (mouseX > bx2-bs && mouseX < bx2+bs && mouseY > by2+offset-bs && mouseY < by2+offset+bs) {
        bover2 = true;
      } 
      else 
      {
      fill(255);
        bover2 = false;
      }



      rectMode(CENTER);
      fill(255);
      rect(bx2, by2+offset, bs, bs);
    }
  }

  int son_volume = 70; // Changer le volume

  /**
   * Pitch of the note just played, written by playOctave before Partition.update reads it.
   */
  int hauteur_note; //Hauteur de la note

  int notes[] = new int[8];

  public class PlayMidi {  

    private ShortMessage message = new ShortMessage(); // contient le mot de controle à envoyer
    private Synthesizer synth;
    private Receiver receiver;

    /**
     * Opens the default synthesizer and loads all instruments from soundbank.gm in the sketch
     * folder. If that file cannot be read, the error is printed and the synthesizer keeps its own
     * instruments. If no synthesizer is available, receiver stays null.
     */
    public PlayMidi() {
      try {
        synth = MidiSystem.getSynthesizer();
        synth.open();
        try {
          soundBank = MidiSystem.getSoundbank(new File(sketchPath("/soundbank.gm")));
          synth.loadAllInstruments(soundBank);
        } 
        catch (Exception e) {
          e.printStackTrace();
        }
        receiver = synth.getReceiver();
      } 
      catch (MidiUnavailableException e) {
        System.out.println("erreur:");
        e.printStackTrace();
      } // fin catch
    } // fin du constructeur PlayMidi

    public void playNote(int note) {  // joue la note passée en paramètre 

      // The call blocks for duration milliseconds, so playOctave takes eight times that.
      setShortMessage(ShortMessage.NOTE_ON, note, son_volume);
      receiver.send(message, -1);
      try {
        Thread.sleep(duration);
      } 
      catch (InterruptedException e) {
        e.printStackTrace();
      }
      setShortMessage(ShortMessage.NOTE_OFF, note, son_volume);
      receiver.send(message, -1);
    } // fin de playNote

    public void setInstrument(int index) { // Sets the instrument to use for converting MIDI to notes

      // Program change on channel 0, the channel every note message is sent on.
      synth.getChannels()[0].programChange(index);
    }
    
    /**
     * Fills the shared ShortMessage on channel 0. The velocity is always son_volume, whatever
     * velocité is passed.
     */
    private void setShortMessage(int statut, int note, int velocité) {
      try { // fonctionne comme le constructeur de la classe shortMessage
        message.setMessage(statut, 0, note, son_volume);
      } 
      catch (InvalidMidiDataException e) {
        e.printStackTrace();
      }  // fin du catch
    } // fin SetShortMessage

    /**
     * Plays a run of eight notes, one per partition slot, all offset from base_note. Because
     * playNote blocks, the call takes about eight note durations.
     */
    public void playOctave(int base_note)
    {
      for (int i=0;i<partition.length;i++)
      { 
        // Offset in semitones drawn from the range set by offsetRange, both bounds included. With
        // the initial 0..0 it is 0.
        notePlus2 = floor(random(note_min2, note_max2 + 1));
        playNote(base_note+notePlus2);
        // Must be set before partition[i].update() and noteName, which read hauteur_note and the
        // pitch for slot i.
        hauteur_note = base_note+notePlus2;
        partition[i].update();
        conversion_note.noteName(hauteur_note, i);
        // notes keeps the last pitch played in each slot.
        notes[i] = hauteur_note;
      }
    }

    public int printInstrumentsList() { // Imprime dans la console la liste des instruments disponibles

      Instrument afficheInstruments[];
      afficheInstruments = synth.getAvailableInstruments();
      for (int i = 0; i < afficheInstruments.length; ++i) {
        System.out.println(i + " " + afficheInstruments[i].getName());
      } //fin for

      return afficheInstruments.length;
    } // fin de la methode printInstrumentsList()

    public Instrument[] getInstrumentsList() { // retourne un tableau des instruments disponibles
      return synth.getAvailableInstruments();
    } // fin de la methode getInstrumentsList
  } // fin de la classe playMidi


  Parser_html ph = new Parser_html();

  //Interrogation sur le site

  int error;

  String URL;
  String parserstring=" ";
  String nom_indice;
  /**
   * End offset of the quote slice, counted from the label start; with 53 as the start it gives
   * eight characters.
   */
  int t_value;

  class Parser_html
  {
    String parser[];

    public void parser()
    {
      // Processing's loadStrings returns null when the page cannot be read; that sets error and
      // leaves the last parsed value in place.
      parser = loadStrings(URL);


      if (parser==null)
      {
        error=1;
        return;
      }
      error=0;
      // La valeur de l'indice se trouve a la suite du libelle "Index Value:"
      for (int i =0;i<parser.length;i++)
      {
        int index = parser[i].indexOf ("Index Value:");

        // The last line holding the label wins. If no line matches, parserstring keeps its
        // previous text and conversion runs on it again.
        if (index>-1)
          parserstring=parser[i].substring(index+53, index+t_value);
      }
      cd.conversion();
    }
  }
  
  Partition[] partition = new Partition[8]; //Tableau des partitions
  float[] memoire = new float[2]; // Mémoire des hauteurs ctuelles et anciennes de la note
  
  class Partition
  {
    float x;
    float y;

    Partition(float _x)
    {
      x = _x;
    }

    public void update() // Mise a jour des notes
    {
      // Height from pitch: 64 gives (64 - 40) * -5 = -120. Pitches above 40 give negative heights,
      // which are drawn upward.
      y =(hauteur_note-40)*-5;
    }

    public void light()//Gestion de l'éclairage
    {
      if (display_ombre==1)
        spotLight(255, 255, 255, 400, 250, 250, 0, -1, -1, PI/2, 1.5f);
    }

    public void draw()// Dessiner les notes
    {
      // Heights of 1 or more, which come from pitches below 40, are clamped to 1 and drawn with no
      // fill or stroke. Otherwise opacity grows with height: -120 gives alpha 96.
      if (y >=1)
      {
        y=1;
        noStroke();
        noFill();
      }
      else
      {    
        fill(255, -parseInt(y*0.8f));
        stroke(128);

      }
      if (display_2d==1)
      {
        rect(x-40, 400, 75, y);
      }
      else
      {
        pushMatrix();

        // y of -120 gives a box centre of 370 and a height of 100 - 120 = -20. The centre is
        // capped at 380 and the height at 1.
        float YY = 430+(y/2);
        if (YY>=380)
          YY=380;

        translate(x, YY);
        float yy2 = 100+y;
        if (yy2>=1)
          yy2=1;
        box(80, yy2, 100);
        popMatrix();
      }
    }
  } 
  
  Recup recup = new Recup(); // Récuperer les valeurs et attribuer une échelle musique
  int echelle_note;

  /**
   * Inclusive base-note range, set by pitchRange and read by Duree.
   */
  int note_min ;
  int note_max;
  
  class Recup
  {
    public void recup_()
    {

      // Order matters: type_flux sets URL and t_value for the current flux before the page is
      // fetched and parsed.
      fl.type_flux();
      ph.parser();
    }
  }

  boolean musique = true;

  /**
   * Started at the end of setup(), after the partitions exist.
   */
  Thread thread = new BasicThread1();

  //---------- Timer

  Duree duree;
  
  int note;

  int notePlus;
  int notePlus2;

  int gamme;

  Duree2 duree2;
  Duree3 duree3;


  class BasicThread1 extends Thread {

    BasicThread1 () {
    }

    /**
     * Loops while musique stays true. The instrument and notePlus are read once per run, and the
     * offset range and duration once per note, so timer changes take effect at the next run or
     * note.
     */
    public void run() {

      while (musique==true)
      {   
        synth.setInstrument(nb_instru);
        synth.playOctave(notePlus);
      }
    }
  }
  class Duree extends TimerTask
  {
    Timer timer=new Timer();
    Duree()
    {
      // Runs every 5 seconds, starting at once.
      timer.scheduleAtFixedRate(this, 0, 5000);
    }
    public void run()
    {
      // Fetching pauses while options are open, but the ranges below are still recomputed from the
      // last digits read.
      if (!option)
      {
        recup.recup_();
      }
          // The tenths digit picks the pitch range and the units digit the note length: for
          // 5234.56 that is 69..70 and 420 ms.
          conversion_note.pitchRange(num_finale2);
          conversion_note.noteDuration(num_finale4);

          // Any note of the range, both bounds included: 60..61 yields 60 or 61.
          notePlus = floor(random(note_min, note_max + 1));
    }
  }
  class Duree2 extends TimerTask
  {
    Timer timer=new Timer();
    Duree2()
    {
      // Every 10 seconds the hundredths digit picks the offset range, so 6 from 5234.56 gives
      // -12..12. When enabled, a random instrument number from 0 to 418 is also chosen.
      timer.scheduleAtFixedRate(this, 0, 10000);
    }
    public void run()
    {
      conversion_note.offsetRange(num_finale3);
      if (random_instrument==1)
        nb_instru = parseInt(random(0,419));
      // Picks 1 to 7, since the upper bound is excluded.
      if (random_bourse == 1)
        flux = parseInt(random(1,8));
    }
  }
  class Duree3 extends TimerTask
  {
    Timer timer=new Timer();
    Duree3()
    {
      // The period is read once, here. scheduleAtFixedRate rejects a period of zero, and the +1
      // keeps it positive if duration is still 0.
      timer.scheduleAtFixedRate(this, 0, duration+1);
    }
    public void run()
    {
    }
  }

  public static void main(String args[]) {

 
   // Launches the sketch by class name with the given window background colour.
   PApplet.main(new String[] { "--bgcolor=#d4d0c8", "bourse_gui_8" });
  }
}
