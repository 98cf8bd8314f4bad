/*
 * Holds the Spanish display strings for the menus and fills a shared Menu with the rows for the
 * controls, help and credits screens. Each fill method first empties the menu with resetBox and
 * then appends styled rows in display order. It ends with a show call that measures every row and
 * lays out the box, so all rows must be added before that call. The two-entry option arrays put
 * the OFF label at index 0 and the ON label at index 1.
 */
package unnamed;

public class GameTexts {

  // Main menu
  public static String textPlay = "Jugar";
  public static String [] soundOptions = {"Sonido en OFF", "Sonido en ON"};
  public static String [] vibraOptions = {"Vibra en OFF", "Vibra en ON"};
  public static String textControls = "Controles";
  public static String textCredits = "Créditos";
  public static String textExit = "Salir";
  
  // Play menu
  public static String textContinue = "Continuar";
  public static String textStart = "Empezar";
  /**
   * Six level names; the first and fifth entries carry the same label.
   */
  public static String levelNames[] = {"Tuberías","PISO 1","PISO 2","PISO 3","Tuberías","Terraza"};
  public static String textCongrats = "Felicidades";
  public static String textGameOver = "Fin del Juego";
  public static String textNextLevel = "Siguiente Nivel";
    
  // Options menu
  public static String[] immuneOptions = {"Inmune en OFF", "Inmune en ON"};

  public static String creditsLabel = "Créditos: ";

  /**
   * This list is short, so showText sizes a fixed box to the widest row and does not scroll it.
   */
  public static void fillControlsMenu(Menu menu){
    menu.resetBox();
    menu.addItem(Menu.BOLD | Menu.CENTER, "Controles Menú");
    menu.addItem(Menu.LEFT,       "* = Menú");
    menu.addItem(Menu.LEFT,       "2 = arriba opción");
    menu.addItem(Menu.LEFT,       "5 = seleccionar");
    menu.addItem(Menu.LEFT,       "8 = abajo opción");
    menu.showText();
  }
  
  /**
   * The help text is taller than the box, so it ends with showScrollable. With a delay of 0, each
   * handleKey call whose value is not -1 moves the text up one pixel.
   */
  public static void fillHelpScreen(Menu menu) {
    menu.resetBox();
    menu.addItem(Menu.BOLD | Menu.CENTER, "Controles");
    // A single-space row still counts one font height in measureItems, so each one adds a blank
    // line of spacing.
    menu.addItem(Menu.LEFT,         " ");
    menu.addItem(Menu.LEFT,         " ");
    menu.addItem(Menu.BOLD,         "Tecla de");
    menu.addItem(Menu.BOLD,         "Control Izquierdo:");
    menu.addItem(Menu.LEFT,         "- Ir al Menu");
    menu.addItem(Menu.LEFT,         " ");
    
    menu.addItem(Menu.BOLD,         "Teclas 2 y");
    menu.addItem(Menu.BOLD,         "Desp. Arriba:");
    menu.addItem(Menu.LEFT,         "- Caminar Arriba");
    menu.addItem(Menu.LEFT,         " ");

    menu.addItem(Menu.BOLD,         "Teclas 8 y");
    menu.addItem(Menu.BOLD,         "Desp. Abajo:");
    menu.addItem(Menu.LEFT,         "- Caminar Abajo");
    menu.addItem(Menu.LEFT,         " ");

    menu.addItem(Menu.BOLD,         "Teclas 4 y");
    menu.addItem(Menu.BOLD,         "Desp. Izquierda:");
    menu.addItem(Menu.LEFT,         "- Caminar Izquierda");
    menu.addItem(Menu.LEFT,         " ");

    menu.addItem(Menu.BOLD,         "Teclas 6 y");
    menu.addItem(Menu.BOLD,         "Desp. Derecha:");
    menu.addItem(Menu.LEFT,         "- Caminar Derecha");
    menu.addItem(Menu.LEFT,         " ");

    menu.addItem(Menu.BOLD,         "Teclas 5 y");
    menu.addItem(Menu.BOLD,         "Control Derecho:");
    menu.addItem(Menu.LEFT,         "- Pegar");
    menu.addItem(Menu.LEFT,         " ");

    menu.addItem(Menu.BOLD,         "Teclas 0 y");
    menu.addItem(Menu.BOLD,         "Descolgar:");
    menu.addItem(Menu.LEFT,         "- Agacharse");
    menu.addItem(Menu.LEFT,         " ");
    menu.addItem(Menu.LEFT,         " ");
    menu.addItem(Menu.LEFT,         " ");

    menu.addItem(Menu.BOLD | Menu.CENTER, "Instrucciones");
    menu.addItem(Menu.LEFT,         " ");

    // addWrappedText splits the sentence into rows that fit the screen width, and every row gets
    // the same style. CENTER without BOLD or LARGE gives small plain text.
    menu.addWrappedText("Tu misión es robar el diamante.", Menu.CENTER);
    menu.addItem(Menu.LEFT,         " ");
    menu.addWrappedText(" Encuentra las llaves magneticas que te abren las puertas y coge los ascensores para subir pisos.", Menu.CENTER);
    menu.addItem(Menu.LEFT,         " ");
    menu.addWrappedText("Aprieta el 5 en las palancas para apagar las alarmas y abrir puertas.", Menu.CENTER);
    menu.addItem(Menu.LEFT,         " ");
    menu.addWrappedText("Roba el diamante!", Menu.CENTER);

    menu.showScrollable(0, 2);
  }

  public static void fillCreditsScreen(Menu menu) {
    menu.resetBox();
    // CENTER, BOLD and LARGE are OR-ed together; the row is measured and drawn in the medium bold
    // font, so the box widens to fit it.
    menu.addItem(Menu.CENTER | Menu.BOLD | Menu.LARGE, "The Mute");
    menu.addItem(Menu.LEFT,         " ");
    menu.addItem(Menu.BOLD | Menu.CENTER, "Créditos");
    menu.addItem(Menu.LEFT,         " ");
    // Each addItem is its own row, so this left-aligned label and the right-aligned value below it
    // appear on separate lines.
    menu.addItem(Menu.LEFT,         "Programado:");
    menu.addItem(Menu.RIGHT,        "Pedro Ruiz");    
    menu.addItem(Menu.LEFT,         " ");
    menu.addItem(Menu.LEFT,         "Gráficos:");
    menu.addItem(Menu.RIGHT,        "Luis Ferrer");
    menu.addItem(Menu.LEFT,         " ");
    menu.addItem(Menu.BOLD | Menu.CENTER, "Desarrollo por:");
    menu.addItem(Menu.CENTER,       "Estudio Ejemplo");
    menu.addItem(Menu.CENTER,       "2003");
    menu.showScrollable(0, 2);
  }
  
}
