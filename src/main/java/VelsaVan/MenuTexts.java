/*
 * Holds the Spanish menu labels and messages as static strings, and fills a Menu with the
 * controls, instructions and credits screens. The paired label arrays are indexed by a setting's
 * state, 0 for off and 1 for on. Each builder calls open, adds lines with a style code as the
 * first argument, then shows the menu.
 */
package VelsaVan;

public class MenuTexts
{
  static String playLabel = "Jugar";
  static String[] soundLabels = { "Sonido en OFF", "Sonido en ON" };
  static String[] vibraLabels = { "Vibra en OFF", "Vibra en ON" };
  static String controlsLabel = "Controles";
  static String creditsLabel = "Créditos";
  static String exitLabel = "Salir";
  static String continueLabel = "Continuar";
  static String startLabel = "Empezar";
  /**
   * Indexed by game.level for the level-start message; entries 0 and 4 share a name.
   */
  static String[] levelNames = { "Tuberías", "PISO 1", "PISO 2", "PISO 3", "Tuberías",
      "Terraza" };
  static String creditsPrefix = "Créditos: ";
  static String victoryText = "Felicidades";
  static String gameOverText = "Fin del Juego";
  static String nextLevelText = "Siguiente Nivel";
  static String[] invincibleLabels = { "Inmune en OFF", "Inmune en ON" };

  /**
   * Starts with open so lines from an earlier screen are not kept. The first addLine argument
   * sets the style, and 17 is used for headings.
   */
  public static void showControlsMenu(Menu writer)
  {
    writer.open();
    writer.addLine(17, "Controles Menú");
    writer.addLine(0, "* = Menú");
    writer.addLine(0, "2 = arriba opción");
    writer.addLine(0, "5 = seleccionar");
    writer.addLine(0, "8 = abajo opción");
    writer.show();
  }

  /**
   * Blank lines are single spaces, and the long text is shown with showWithDelay(0) rather than
   * show.
   */
  public static void showInstructions(Menu writer)
  {
    writer.open();
    writer.addLine(17, "Controles");
    writer.addLine(0, " ");
    writer.addLine(16, "Tecla 2:");
    writer.addLine(0, " - Arriba");
    writer.addLine(0, " ");
    writer.addLine(16, "Tecla 8:");
    writer.addLine(0, " - Abajo");
    writer.addLine(0, " ");
    writer.addLine(16, "Tecla 4:");
    writer.addLine(0, " - Izquierda");
    writer.addLine(0, " ");
    writer.addLine(16, "Tecla 6:");
    writer.addLine(0, " - Derecha");
    writer.addLine(0, " ");
    writer.addLine(16, "Tecla 5:");
    writer.addLine(0, " - Pegar");
    writer.addLine(0, " ");
    writer.addLine(16, "Tecla 0:");
    writer.addLine(0, " - Agacharse");
    writer.addLine(0, " ");
    writer.addLine(0, " ");
    writer.addLine(0, " ");
    writer.addLine(17, "Instrucciones");
    writer.addLine(0, " ");
    writer.addLine(0, " Tu misión es robar");
    writer.addLine(0, "el diamante.");
    writer.addLine(0, " ");
    writer.addLine(0, " Encuentra las llaves");
    writer.addLine(0, "magneticas que te");
    writer.addLine(0, "abren las puertas y");
    writer.addLine(0, "coge los ascensores");
    writer.addLine(0, "para subir pisos.");
    writer.addLine(0, " ");
    writer.addLine(0, "Aprieta el 5 en las");
    writer.addLine(0, "palancas para apagar");
    writer.addLine(0, "las alarmas y abrir");
    writer.addLine(0, "puertas.");
    writer.addLine(0, " ");
    writer.addLine(0, "Roba el diamante!");
    writer.showWithDelay(0);
  }

  /**
   * Uses the heading codes plus 273 for the title, 2 for the people lines and 1 for the developer
   * lines.
   */
  public static void showCredits(Menu writer)
  {
    writer.open();
    writer.addLine(273, "The Mute");
    writer.addLine(0, " ");
    writer.addLine(17, "Créditos");
    writer.addLine(0, " ");
    writer.addLine(0, "Programado:");
    writer.addLine(2, "Pablo Ruiz");
    writer.addLine(0, " ");
    writer.addLine(0, "Gráficos:");
    writer.addLine(2, "Marta Soler");
    writer.addLine(0, " ");
    writer.addLine(0, "Sonidos:");
    writer.addLine(2, "Luis Ferrer");
    writer.addLine(0, " ");
    writer.addLine(17, "Desarrollo por:");
    writer.addLine(1, "Nubeware Games");
    writer.addLine(1, "2003");
    writer.showWithDelay(0);
  }
}
