package unnamed;

/**
 * Animador de sprite: recorre frames de un rincon del atlas con loop,
 * rebote, pausa y fin de animacion.
 */
public class SpriteAnimator {
	/** Posicion en mundo donde se dibuja el sprite */
	public int originX;
	public int originY;
	/** Desfase del primer frame dentro del vector de frames (fila del atlas) */
	public int stride;
	/** Cantidad de frames en el vector */
	public int length;
	/** Indice del frame actual */
	public int cursor;
	/** Tics entre frames */
	public int delay;
	/** Retardo de la captura actual */
	public int timer;
	/** Bits: 0x7 politica de fin, 0x10 invertido, 0x20 pausas, 0xf00 origen de los frames */
	public int mode;
	/** Sentido de avance: +1 o -1 */
	public int step;
	/** -1 sin pausas, 0 detenido, mayor que 0 avances restantes */
	public int pauseCounter;
	/** 0: atlas de sprites.cor, 1: atlas de extras.cor */
	public int atlas;
	/** Reinicios restantes para la politica de loop */
	public int loopsLeft;

	public void configure (int origX, int origY, int str, int len, int dly, int md) {
		originX = origX;
		originY = origY;
		stride = str;
		length = len;
		cursor = 0;
		delay = dly;
		timer = delay;
		mode = md;
		// With bit 0x20 clear the counter stays at -1 and pauses never apply; with it set the
		// animation starts frozen until a positive count is set.
		pauseCounter = ((mode & 0x20) == 0) ? -1 : 0;
		atlas = (mode >> 8) & 0xf;

		if ((mode & 0x10) == 0) {
			step = 1;
		} else {
			step = -1;
			cursor = length - 1;
		}
	}

	public void reset (int str, int len, int dly, int md) {
		configure(originX, originY, str, len, dly, md);
	}

	/** Mueve el sprite un frame. Devuelve true si la animacion termino. */
	public boolean advance() {
		// An empty frame vector reports finished at once, before any delay is spent.
		if (length == 0) {
			return true;
		}

		// Control de retardo
		if (timer > 0) {
			timer--;
			return false;
		}

		// Control de pausa
		if (pauseCounter >= 0) {
			if (pauseCounter == 0) {
				return false;
			}
			pauseCounter--;
		}

		// Carga delay
		timer = delay;

		// Animacion de frame
		cursor += step;

		if (cursor < 0 || cursor >= length) {
			switch (mode & 7) {
				case 0:
					return true;

				case 1:
					if (cursor < 0) {
						cursor = length - 1;
					} else {
						cursor = 0;
					}
					break;

				case 2:
					// Undo the overrun so the last frame stays shown, then freeze it with a pause
					// count of 0.
					cursor -= step;
					pauseCounter = 0;
					break;

				case 3:
					cursor = 0;
					pauseCounter = 0;
					break;

				case 4:
					if (--loopsLeft < 1) {
						return true;
					}

					if (cursor < 0) {
						cursor = length - 1;
					} else {
						cursor = 0;
					}
					break;

				case 5:
					// Step back two so the end frame is not shown twice: with length 4, cursor 4
					// becomes 2 and the direction flips.
					cursor -= step * 2;
					step *= -1;
					break;

				default:
					break;

				case 7:
					// Same count as policy 4, but when it runs out the last frame is held frozen
					// instead of ending.
					if (--loopsLeft < 1) {
						cursor -= step;
						pauseCounter = 0;
					} else {
						if (cursor < 0) {
							cursor = length - 1;
						} else {
							cursor = 0;
						}
					}
					break;
			}
		}

		return false;
	}
}
