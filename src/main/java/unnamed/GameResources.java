package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Загрузка и хранение ресурсов игры: текстов, изображений и звуков.
 */
public final class GameResources {
  // Текст игры по умолчанию, если ресурс /text не удалось прочитать
  private static final String[] fallbackText = {"Продолжить", "Новая игра", "Звук: Да", "Авторы", "Звук: Нет",
                                                "* Выбор", "# Выход", " ", "Разработка:", " ", "Acme Games", 
                                                "www.acmegames.example", "(C) 2007", "Меню", "Жми 5, чтобы начать!", 
                                                "Ошибок: ", "Миссия пройдена!", "Миссия провалена!", 
                                                "В очередной раз Васе захотелось любви и ласки!", 
                                                "Лови предметы, которые понравятся девушке!", "Разработка:", 
                                                "Иванов Пётр", " ", "Геймдизайн:", "Петров Сергей", 
                                                " ", "Графика:", "Сидоров Олег", " ", "Музыка:", 
                                                "Кузнецов Игорь"};
  private static String[] text = null;
  // Ссылка на себя
  private static GameResources instance = null;
  // Общее количество элементов на загрузку (для индикатора загрузки)
  private static int loadTotal;
  // Количество уже загруженных элементов
  private static int loadProgress;
  
  // Ценность предметов (см. getItemValue)
  public static final int[] itemValues = {10, 5, -5, 10, -5, -5, 10, 5, -10, 5, -10, -5, 10, -10, 0, 0, 0, 0, 0, -30, 
                                          -30, -30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, -10};
  public static final int[] firstItemFrame = {7, 7, 10, 13, 16, 19, 7, 7, 7, 0};
  public static final int[] firstGroupSize = {2, 1, 2, 1, 1, 2, 6, 1, 0};
  public static final int[] secondGroupSize = {1, 2, 1, 2, 1, 1, 0, 1, 0};
  // Диапазоны изображений из res для каждого уровня: пары (начало, количество)
  public static final int[][] imageRanges = {{0, 7, 7, 14}, {0, 7, 7, 14}, {0, 7, 7, 14}, {0, 7, 7, 14}, {0, 7, 7, 14},
                                           {0, 7, 7, 14}};
  // Имена файлов изображений уровней
  private static String[] levelImageNames = {"0.png", "2.png", "3.png", "4.png", "5.png", "1", ""};
  // Изображения меню
  private static String[] menuImageNames = {"exit.png", "select.png", "lestnica_1.png", "arrow2.png", "1.png", 
                                            "pause.png", "menu_bg.png"};
  // Экраны игры
  private static String[] screenImageNames = {"6", "ekran_1.png", "ekran_1.png", "ekran_1.png"};
  // Заставки игры
  private static String[] splashImageNames = {"mlogo.png", "amedia.png", "zastavka.png"};
  // Хранилище текущего изображения
  private static Image currentImage = null;
  // Хранилище изображений меню
  public static Image[] menuImages = null;
  // Хранилище изображений заставок (mlogo.png и т.п.)
  private static Image[] splashImages = null;
  // Хранилище экранов игры
  private static Image[] screenImages = null;
  // Хранилище изображений из ресурса res
  public static Image[] gameImages = null;

  // Плеер с музыкой
  private static Player mediaPlayer = null;
  // Плееры со звуковыми эффектами
  private static Player[] effectsPlayers = new Player[4];

  
  /**
   * Получение единственного экземпляра.
   */
  public static GameResources getInstance() {
    if (instance == null) {
      instance = new GameResources();
    }
    
    return instance;
  }

  /**
   * Вернуть изображение игры из res; сообщает, если оно не загружено.
   * @param offset смещение индекса
   * @param id индекс относительно смещения
   */
  public static Image getGameImage(int offset, int id) {
    // Entries outside the loaded ranges stay null; this only logs them and still returns null.
    if (gameImages[offset + id] == null) {
      System.out.println("Image N" + (offset + id) + " not loaded");
    }
    
    return gameImages[offset + id];
  }

  /**
   * Вернуть изображение для меню
   */
  public static Image getMenuImage(int id) {
    return menuImages[id];
  }
  
  /**
   * Текущее изображение (фон уровня или экрана), может быть <code>null</code>.
   */
  public static Image getCurrentImage() {
    return currentImage;
  }

  // Всегда возвращает 1
  public static int getDefaultIndex() {
    return 1;
  }

  /**
   * Загрузить текст игры; при ошибке используется fallbackText
   */
  private void loadText() {
    // Exactly 61 strings are read in index order. Any failure replaces the whole array with
    // fallbackText, so strings already read are dropped.
    text = new String[61];
    
    // Все тексты в ресурсном файле игры содержатся в порядке следования индекса
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/text"));

      for (int index = 0; index < text.length; ++index) {
        text[index] = in.readUTF();
      }

      in.close();
    }
    catch (Exception e) {
      text = fallbackText;
    }
  }

  /**
   * Получить count строк текста, начиная с begin
   */
  public static String[] getTextRange(int begin, int count) {
    // Requires begin + count <= text.length; a count of 0 returns an empty array.
    String[] subArray = new String[count];

    for (int index = begin; index < begin + count; subArray[index-begin] = text[index], index++);

    return subArray;
  }

  /**
   * Получить текст по индексу
   */
  public static String getText(int index) {
    return text[index];
  }

  /**
   * Путь к изображениям
   */
  private static String getImagePath() {
    return "/img240x320/";
  }

  /**
   * Ценность предмета по индексу изображения
   * @param id индекс, начиная с 7
   */
  public static int getItemValue(int id) {
    return itemValues[id - 7];
  }

  public static final int getLoadTotal() {
    return loadTotal;
  }

  public static final int getLoadProgress() {
    return loadProgress;
  }

  /**
   * Прочитать изображение; ошибки чтения игнорируются
   * @param dataStream поток ресурсного файла
   * @param length количество читаемых байт
   */
  private static Image readImage(DataInputStream dataStream, int length) {
    byte temp[] = new byte[length];
    
    try {
      dataStream.readFully(temp);
    }
    catch (Exception e) {
    }

    return Image.createImage(temp, 0, temp.length);
  }

  /**
   * Загрузить изображения из файла-набора: сначала количество и длины изображений, затем их данные.
   * Читаются только диапазоны из idArray (пары начало, количество), остальные пропускаются.
   */
  private Image[] loadImageSheet(String image_group_name, int[] idArray) {
    int elementLengthTable[];
    Image imageTable[] = null;

    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(image_group_name));
    
    int index, counter, range;
    
    try {
      // File layout: an int count, then count int byte lengths, then the image bytes one after
      // another in the same order.
      counter = in.readInt();// количество изображений
      elementLengthTable = new int[counter];

      // Progress counts every image, whether read or skipped, so it ends at loadTotal.
      loadTotal = counter;
      loadProgress = 0;

      // Длина каждого изображения в байтах
      for (index = 0; index < counter; ++index) {
        elementLengthTable[index] = in.readInt();
      }

      imageTable = new Image[counter];
      // Пропуск изображений до начала первого диапазона
      for (index = 0, range = 0; index < idArray[range]; ++index) {
        in.skip(elementLengthTable[index]);
        ++loadProgress;
        
        GameLoop.repaintScreen();
      }

      // Ranges in idArray must be in ascending order and must not overlap. Each range is read,
      // then the gap up to the next start is skipped. With {0, 7, 7, 14}, images 0..6 and 7..20
      // are read (21 in all), and the rest stay null.
      do {
        while (index < idArray[range] + idArray[range + 1]) {
          imageTable[index] = readImage(in, elementLengthTable[index]);
          ++index;
          ++loadProgress;
          
          GameLoop.repaintScreen();
        }

        if ((range += 2) >= idArray.length) {
          break;
        }

        for ( ; index < idArray[range]; ++index) {
          in.skip(elementLengthTable[index]);
          ++loadProgress;
          
          GameLoop.repaintScreen(); 
        }
      } while (true);
      
      // Оставшиеся изображения не читаются, а только учитываются в прогрессе
      for ( ; index < counter; ++index) {
        ++loadProgress;
        GameLoop.repaintScreen();
      }
      
      in.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return imageTable;
  }

  /**
   * Загрузить изображения по именам файлов; ошибки загрузки игнорируются
   * @param redraw перерисовывать ли экран после каждого изображения
   */
  private static Image[] loadImages(String[] names, boolean redraw) {
    // loadTotal and loadProgress are shared by all loaders, and each load resets them.
    Image[] table = new Image[names.length];
    // Общее количество файлов на загрузку
    loadTotal = names.length;
    loadProgress = 0;

    for (int index = 0; index < names.length; index++) {
      try {
        // A file that fails to load leaves a null entry, but progress still advances.
        table[index] = Image.createImage(getImagePath() + names[index]);
      }
      catch (Exception e) {
      }

      ++loadProgress;
      
      if (redraw) {
        GameLoop.repaintScreen();
      }
    }

    return table;
  }

  /**
   * Сбросить текущее изображение
   */
  public static void clearCurrentImage() {
    currentImage = null;
  }

  /**
   * Загрузить изображения уровня id из res (только при первом вызове) и фон уровня
   */
  public final void loadLevelImage(int id) {
    // The res sheet is read only on the first call, so its ranges come from the level id passed at
    // that time.
    if (gameImages == null) {
      gameImages = loadImageSheet(getImagePath() + "res", imageRanges[id]);
    }
    
    try {
      // Failure keeps the previous currentImage.
      currentImage = Image.createImage(getImagePath() + levelImageNames[id]);
    }
    catch (Exception e) {
    }
  }


  
  /**
   * Загружает звуки и текст
   */
  private GameResources() {
    // Runs only once, on the first getInstance call.
    loadSounds();
    loadText();
  }

  /**
   * Загрузить экраны игры и установить текущее изображение levelImageNames[1]
   */
  public final void loadScreenImages(boolean redraw) {
    if (screenImages == null) {
      screenImages = loadImages(screenImageNames, redraw);
    }
    
    try {
      // The image is always levelImageNames[1], whichever screens were requested.
      currentImage = Image.createImage(getImagePath() + levelImageNames[1]);
    }
    catch (Exception e) {
    }
  }

  public final void loadMenuImages() {
    if (menuImages == null) {
      menuImages = loadImages(menuImageNames, false);
    }
  }
  
  public final void loadSplashImages() {
    if (splashImages == null) {
      splashImages = loadImages(splashImageNames, false);
    }
  }

  public final void releaseSplashImages() {
    if (splashImages != null) {
      clearImages(splashImages);
    }
    
    splashImages = null;
  }

  public static Image getSplashImage(int id) {
    return splashImages[id];
  }

  private static void clearImages(Image[] image_list) {
    for (int index = 0; index < image_list.length; index++) {
      image_list[index] = null;
    }
  }
  /**
   * Освободить экраны игры и текущее изображение
   */
  public final void releaseScreenImages() {
    // Entries are nulled before the array is dropped, so the next loadScreenImages reads the files
    // again.
    if (screenImages != null) {
      clearImages(screenImages);
    }
    
    screenImages = null;
    currentImage = null;
  }

  /**
   * Инициализация плееров звуковых эффектов
   */
  private void loadSounds() {
    try {
      // Index order here fixes the ids for playSound: 0 good, 1 bad, 2 winlevel, 3 jertva.
      String[] filePaths = {"/musicMID/good.mid", "/musicMID/bad.mid", "/musicMID/winlevel.mid", "/musicMID/jertva.mid"};

      for (int index = 0; index < filePaths.length; index++) {
        InputStream stream = getClass().getResourceAsStream(filePaths[index]);
        effectsPlayers[index] = Manager.createPlayer(stream, "audio/midi");
        // Players are realized once here so later starts skip that step. If one fails, it and the
        // later players stay null.
        effectsPlayers[index].realize();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Остановить все звуковые эффекты и проиграть эффект index
   */
  public static void playSound(int index) {
    try {
      // Each stop has its own try, so one null or failing player does not keep the others playing;
      // only one effect sounds at a time.
      for (int stopi = 0; stopi < 4; stopi++) {
        try {
          effectsPlayers[stopi].stop();
        }
        catch (Exception e) {
        }
      }
      
      effectsPlayers[index].start();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void stopMusic() {
    try {
      if (mediaPlayer != null) {
        // Stop, deallocate, then close; the field is cleared so playMusic builds a new player.
        mediaPlayer.stop();
        mediaPlayer.deallocate();
        mediaPlayer.close();
        mediaPlayer = null;
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Создаёт mediaPlayer с фоновой музыкой и запускает его
   */
  public final void playMusic() {
    try {
      InputStream stream = getClass().getResourceAsStream("/musicMID/music.mid");
      mediaPlayer = Manager.createPlayer(stream, "audio/midi");
      // start() realizes and prefetches the player itself.
      mediaPlayer.start();
    }
    catch (Exception e) {
    }
  }
}
