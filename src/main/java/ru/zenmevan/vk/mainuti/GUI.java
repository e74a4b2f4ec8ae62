package ru.zenmevan.vk.mainuti;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.zenmevan.angiocode.R;

//-----------------------------------------------------------------------------
@SuppressWarnings("unused")
public class GUI {

  //---------------------------------------------------------------------------
  public static float __1px;
  public static float __2px;
  public static float __3px;
  public static float __4px;
  public static float __5px;
  public static float __6px;
  public static float __8px;
  public static float __10px;
  public static float __16px;

  public static int __1ipx;
  public static int __2ipx;

  //---------------------------------------------------------------------------
  // Рисуем прямоугольник с углами, закругленными с радиусом Rounding
  static public void DrawRect(Paint.Style DrawStyle, @NonNull Paint Pen, Canvas DC,
                              int Left, int Top, int Right, int Bottom,
                              int Color, int Width, float Rounding) {
    // A null canvas or paint is passed to MainUti._assert_if_true and then skipped, so this method
    // never throws on them.
    boolean Invalid = DC == null || Pen == null;
    MainUti._assert_if_true(Invalid);
    if(Invalid) {
      return;
    }
    float fLeft = Left;
    float fTop = Top;
    float fRight = Right;
    float fBottom = Bottom;
    Pen.setColor(Color);
    Pen.setStyle(DrawStyle);
    // A stroke is centred on its path, so the rectangle shrinks by half the stroke width on each
    // side to keep the line inside Left..Right and Top..Bottom. For example, Width 4 on 0..100
    // puts the path at 2..98.
    if(DrawStyle == Paint.Style.STROKE) {
      Pen.setStrokeWidth(Width);
      float off = (float)Width/2.0f;
      // Width 0 still gets a 1 px inset, while Width 1 gets only 0.5.
      if(off == 0.0f) {
        off += 1.0f;
      }
      fLeft += off;
      fTop += off;
      fRight -= off;
      fBottom -= off;
    }
    // A Rounding of zero or less draws square corners; a positive value is used as both the x and
    // y radius.
    if(Rounding > 0.0f) {
      DC.drawRoundRect(fLeft, fTop, fRight, fBottom, Rounding, Rounding, Pen);
    } else {
      DC.drawRect(fLeft, fTop, fRight, fBottom, Pen);
    }
  } // DrawRect


  //---------------------------------------------------------------------------
  static public void FillRect(Paint Pen, Canvas DC, int Left, int Top, int Right, int Bottom,
                              int Color, float Rounding) {
    // Width is 0 because the inset applies only to STROKE, so a fill covers the full Left..Right
    // range.
    DrawRect(Paint.Style.FILL, Pen, DC, Left, Top, Right, Bottom, Color, 0, Rounding);
  } // FillRect


  //---------------------------------------------------------------------------
  static public int GetDefaultTextColor() {
    return MainUti.GetColor(R.color.CID_DEFAULT_TEXT);
  } // GetDefaultTextColor


  //---------------------------------------------------------------------------
  /**
   * Возвращает ориентацию экрана
   * @return 0 - альбомная (landscape), 1 - портретная (portrait)
   */
  static public int GetScreenOrientation() {
    Context AContext = MainUti.GetContext();
    if(AContext != null) {
      // Only ORIENTATION_PORTRAIT yields 1; square or undefined configurations report 0
      // (landscape).
      return AContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT? 1 : 0;
    }
    // Контекст явно не удалось получить, вернем по-другому
    Point DisplaySize = MainUti.GetDisplaySize();
    // A square display counts as landscape here.
    return DisplaySize.x < DisplaySize.y? 1 : 0;
  } // GetScreenOrientation


  //---------------------------------------------------------------------------
  /**
   * Возвращает ориентацию экрана
   * @return P - портретная, L - альбомная
   */
  static public String GetScreenOrientationString() {
    return GetScreenOrientation() == 1? "P" : "L";
  } // GetScreenOrientationString


  //---------------------------------------------------------------------------
  // Метрика текста с учетом объекта Paint, но с возможностью передать готовую
  // структуру Rect
  @SuppressWarnings("deprecation")
  static public void GetTextExtent(Paint DC, String S, Rect Result) {
    // S must not be null, or indexOf throws.
    if(S.indexOf('\n') != -1) {
      // Многострочный вариант: ширина - по самой длинной строке, высота - сумма
      // высот строк с межстрочным интервалом
      String[] SL = S.split("\n");
      int Width = 0;
      int Height = 0;
      for(String S1 : SL) {
        DC.getTextBounds(S1, 0, S1.length(), Result);
        if(Result.width() > Width) {
          Width = Result.width();
        }
        Height += (int) (Result.height() + GUI.LineSpacing);
      }
      // The multi-line result is moved to origin 0,0. The single-line result keeps getTextBounds
      // offsets, where top is relative to the baseline.
      Result.top = 0;
      Result.left = 0;
      Result.right = Width;
      Result.bottom = Height;
      return;
    }
    // Это однострочный вариант
    DC.getTextBounds(S, 0, S.length(), Result);
  } // GetTextExtent


  //---------------------------------------------------------------------------
  // px = dpi * (dp / 160)
  static public void InitPx() {
    // Учет плотности - через DPI
    GUI.__1px = GUI.dpToPx(1);
    // dpToPx returns 0 until MainUti.AppContext is set, so calling this earlier leaves every field
    // 0.
    GUI.__2px = GUI.dpToPx(2);
    GUI.__3px = GUI.dpToPx(3);
    GUI.__4px = GUI.dpToPx(4);
    GUI.__5px = GUI.dpToPx(5);
    GUI.__6px = GUI.dpToPx(6);
    GUI.__8px = GUI.dpToPx(8);
    GUI.__10px = GUI.dpToPx(10);
    GUI.__16px = GUI.dpToPx(16);

    // Only __1ipx and __2ipx are stored. Math.round rounds halves up, so 1 dp at density 1.5 (1.5
    // px) becomes 2.
    GUI.__1ipx = Math.round(GUI.__1px);
    GUI.__2ipx = Math.round(GUI.__2px);

    // This reads the float field GUI.__2px (2 dp in pixels). GetTextExtent spacing stays 0 until
    // InitPx runs.
    LineSpacing = __2px;
  } // InitPx


  //---------------------------------------------------------------------------
  /**
   * Обрабатывает событие нажатия на кнопку, вызывая вместо setOnClickListener()
   * @param UIB    Кнопка
   * @param IdUp   Идентификатор ресурса с изображением в покое
   * @param IdDown Идентификатор ресурса с изображением при нажатии
   */
  @SuppressLint("ClickableViewAccessibility")
  static public void Set3DButton(final View UIB, int IdUp, final int IdDown) {
    // Returning false lets the view's own handling and click listeners still run. The padding
    // shifts are relative to the current padding, so a DOWN and its UP (or CANCEL) cancel out only
    // as a pair.
    UIB.setOnTouchListener((v, event) -> {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          SetButtonState(UIB, IdDown, -2);
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          SetButtonState(UIB, IdUp, 2);
      }
      return false;
    });
  } // Set3DButton


  //---------------------------------------------------------------------------
  /**
   * Устанавливает изображение фона кнопки и смещает её содержимое.
   * Используется для поддержки нажатия и отпускания кнопок
   *
   * @param UIB   Кнопка
   * @param Id    Идентификатор ресурса с изображением
   * @param light Смещение содержимого кнопки
   * @see Set3DButton
   */
  static public void SetButtonState(View UIB, int Id, int light) {
    // light -2 adds 2 to the left and top padding and removes 2 from the right and bottom, moving
    // the content 2 px down-right. light 2 reverses this.
    UIB.setBackgroundResource(Id);
    // Смещаем содержимое кнопки
    UIB.setPadding(
            UIB.getPaddingLeft() - light,
            UIB.getPaddingTop() - light,
            UIB.getPaddingRight() + light,
            UIB.getPaddingBottom() + light);
  } // SetButtonState


  //---------------------------------------------------------------------------
  /**
   * Устанавливает изображение для виджета
   * @param ID  Родительский View
   * @param RefId  Идентификатор потомка
   * @param Id  Идентификатор ресурса с изображением
   */
  static public void SetChildPicture(@NonNull Object ID, int RefId, int Id) {
    // Despite @NonNull, a null ID is accepted and ignored.
    if(ID == null) {
      return;
    }
    View UIB = _FindChild(ID, RefId);
    // For a Button the image becomes the left compound drawable and the other sides are cleared.
    // Any other view type is ignored.
    if (UIB instanceof ImageView) {
      ((ImageView) UIB).setImageResource(Id);
    } else if(UIB instanceof Button) {
      ((Button)UIB).setCompoundDrawablesWithIntrinsicBounds(Id, 0, 0, 0);
    }
  } // SetChildPicture


  //---------------------------------------------------------------------------
  /**
   * Устанавливает обработчик события "нажатие" для кнопки
   * @param Parent  Родительский View
   * @param ARefId   Идентификатор потомка
   * @param OnPress Обработчик события "нажатие"
   */
  static public void SetOnClick(@NonNull Object Parent, @NonNull int ARefId,
                                @NonNull SimpleOnClickListener OnPress) {
    if(Parent == null) {
      return;
    }
    View ChildView = _FindChild(Parent, ARefId);
    if(ChildView != null) {
      // The View argument is dropped, so OnPress cannot tell which view fired. A missing child
      // only gets logged by _FindChild.
      ChildView.setOnClickListener(v -> OnPress.OnClick());
    }
  } // SetOnClick


  //---------------------------------------------------------------------------
  @FunctionalInterface
  public interface SimpleOnClickListener {
    void OnClick();
  }


  //---------------------------------------------------------------------------
  /**
   * Осуществляет безопасную установку ширины и высоты элемента и обновляет его.
   * @param View      Элемент (View), для которого производится установка ширины и высоты
   * @param NewWidth  Новое значение ширины
   * @param NewHeight Новое значение высоты
   */
  static public void SetWH(View View, int NewWidth, int NewHeight) {
    if(View == null) {
      return;
    }
    // Layout params that are not MarginLayoutParams throw ClassCastException. -1 means "keep the
    // current value", so MATCH_PARENT (-1) cannot be set through this method.
    ViewGroup.MarginLayoutParams Params = (ViewGroup.MarginLayoutParams)View.getLayoutParams();
    if(Params != null) {
      if(NewWidth != -1) Params.width = NewWidth;
      if(NewHeight != -1) Params.height = NewHeight;
      View.requestLayout();
    }
  } // SetWH


  //---------------------------------------------------------------------------
  public static float LineSpacing;


  //---------------------------------------------------------------------------
  // Отображает/скрывает виртуальную клавиатуру
  static public void ShowKeyboard(boolean Show) {
    // Both the service lookup and the error toast need BaseApplication.ThisApplication to be set.
    Application Application = BaseApplication.ThisApplication;
    if(Application == null) {
      MainUti.ErrorToast(true, "ShowKeyboard(): ThisApplication == null");
      return;
    }
    InputMethodManager imm = (InputMethodManager)Application.getSystemService(Context.INPUT_METHOD_SERVICE);
    if(imm == null) {
      return;
    }
    if(Show) {
      // toggleSoftInput toggles, so Show true while the keyboard is already up hides it.
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    } else {
      // SOFT_INPUT_STATE_ALWAYS_HIDDEN stays set on that window after this call, beyond this one
      // hide.
      if(MainUti.TopActivity != null) {
        View view = MainUti.TopActivity.getCurrentFocus();
        if(view != null) {
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Гарантированно скрываем экранную клавиатуру
        MainUti.TopActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      } else {
        MainUti.ErrorToast(true, "ShowKeyboard(): TopActivity == null");
      }
    }
  }


  //---------------------------------------------------------------------------
  //**************************************************************************
  // Процедуры поиска потомков и общая инфраструктура передачи диалогового окна
  // в качестве параметра ID (мы его рассматриваем именно как View)
  // Реализация проведена через вводе интерфейса DlgInterface
  //**************************************************************************
  //---------------------------------------------------------------------------
  /**
   * Ищет потомка RefId у переданного родителя (Dialog, DlgInterface, View,
   * Fragment или Activity). NoLog[0] == true отключает запись ошибки при неудаче.
   */
  @Nullable
  static public <T extends View> T _FindChild(@NonNull Object Parent, int RefId, boolean... NoLog) {
    View ParentView = null;
    // A Dialog is searched directly. Otherwise a DlgInterface root view is tried first, so an
    // object that is also a View uses its root view, and only a null root falls back to View,
    // Fragment or Activity.
    if (Parent instanceof Dialog) {
      ParentView = ((Dialog)Parent).findViewById(RefId);
    } else {
      if(Parent instanceof DlgInterface) {
        ParentView = ((DlgInterface)Parent).GetRootView();
      }
      if(ParentView == null) {
        if(Parent instanceof View) {
          ParentView = (View)Parent;
        } else if(Parent instanceof Fragment) {
          ParentView = ((Fragment)Parent).getView();
        } else if(Parent instanceof Activity) {
          ParentView = ((Activity)Parent).getWindow().getDecorView();
        } else {
          // An unsupported parent logs twice: here and at the "Parent View == null" check below.
          MainUti.LogError(null, "_FindChild() cannot be applied to %s parent", Parent.getClass().getSimpleName());
        }
      }
      if(ParentView == null) {
        MainUti.LogError(null, "_FindChild(%s): Parent View == null",  MainUti.GetIdName(RefId));
        return null;
      }
      ParentView = ParentView.findViewById(RefId);
    }
    // NoLog[0] suppresses only this final message, not the parent errors above.
    if(ParentView == null && (NoLog.length == 0 || !NoLog[0])) {
      MainUti.LogError(null, "_FindChild(%s) failed",  MainUti.GetIdName(RefId));
    }
    // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
    // assignment.
    return (T)ParentView;
  } // _FindChild


  //---------------------------------------------------------------------------
  // Включает/выключает виджет
  static public void _EnableChild(@NonNull Object ID, @Nullable int RefId, boolean Enable) {
    View UIB = _FindChild(ID, RefId);
    if(UIB == null) {
      return;
    }
    // Referenced ids are looked up from the same ID, and they are enabled before the Group itself.
    if(UIB instanceof Group) {
      for(int GroupChildId : ((Group)UIB).getReferencedIds()) {
        // Рекурсия на случай вложенных групп
        _EnableChild(ID, GroupChildId, Enable);
      }
    }
    UIB.setEnabled(Enable);
  } // _EnableChild


  //---------------------------------------------------------------------------
  // Получаем Rect для View; null, если View отсутствует
  static public Rect _GetChildRect(@Nullable View UIB) {
    if(UIB != null) {
      return new Rect(UIB.getLeft(), UIB.getTop(), UIB.getRight(), UIB.getBottom());
    }
    return null;
  } // _GetChildRect


  //---------------------------------------------------------------------------
  // Устанавливает текст у заданного параметра
  static public void _SetChildText(@NonNull Object ID, int RefId, String Format, Object... Arguments) {
    View UIB = _FindChild(ID, RefId);
    // A null Format clears the text. Non-TextView children are ignored without a log.
    if (UIB instanceof TextView) {
      ((TextView)UIB).setText(Format != null? MainUti.fsstr(Format, Arguments) : null);
    }
  } // _SetChildText


  //---------------------------------------------------------------------------
  // Устанавливает текст у заданного параметра
  static public void _SetChildText(@NonNull Object ID, int RefId, CharSequence Text) {
    View UIB = _FindChild(ID, RefId);
    if (UIB instanceof TextView) {
      ((TextView)UIB).setText(Text);
    }
  } // _SetChildText


  //---------------------------------------------------------------------------
  // Устанавливает цвет текста у заданного параметра
  static public void _SetChildColor(@NonNull Object ID,int RefId,int Value) {
    View UIB = _FindChild(ID, RefId);
    if(UIB == null) {
      return;
    }
    if (UIB instanceof TextView) {
      // логическое сложение с непрозрачностью:
      // если альфа-канал не задан, делаем цвет непрозрачным
      if ((Value & 0xFF000000) == 0) {
        Value |= 0xFF000000;
      }
      ((TextView)UIB).setTextColor(Value);
    } else {
      MainUti.LogError(null, "_SetChildColor() cannot be applied to %s", UIB.getClass().getSimpleName());
    }
  }


  //---------------------------------------------------------------------------
  // Отображает/скрывает виджет
  static public void _ShowChild(@NonNull Object ID, @Nullable int RefId, int Visibility) {
    View UIB = _FindChild(ID, RefId);
    if(UIB == null) {
      return;
    }
    // Referenced children change before the Group itself, each looked up from the same ID.
    if(UIB instanceof Group) {
      for(int GroupChildId : ((Group)UIB).getReferencedIds()) {
        // Рекурсия на случай вложенных групп
        _ShowChild(ID, GroupChildId, Visibility);
      }
    }
    UIB.setVisibility(Visibility);
  } // _ShowChild


  //---------------------------------------------------------------------------
  /**
   * Отображает/скрывает несколько виджетов
   * @param ID           Родитель
   * @param VisibleState Состояние видимости
   * @param Ids          Идентификаторы потомков
   */
  static public void _ShowChildren(@NonNull Object ID, int VisibleState, @NonNull int... Ids) {
    for(int RefId : Ids) {
      _ShowChild(ID, RefId, VisibleState);
    }
  } // _ShowChildren


  //---------------------------------------------------------------------------
  static public Point GetTextExtent(Paint Pen, String Str) {
    Rect Rect = MainUti.RectStore.GetObject();
    Point Result = new Point();
    GetTextExtent(Pen, Str, Rect);
    // Only width and height are copied out, so the Rect's offsets do not affect the result.
    Result.x = Rect.width();
    Result.y = Rect.height();
    return Result;
  } // GetTextExtent


  //---------------------------------------------------------------------------
  // Метрика текста
  static public Point GetTextExtent(View View, String S) {
    // A view that is not a TextView reports 0x0.
    return (View instanceof TextView? GetTextExtent(((TextView)View).getPaint(), S) : new Point(0, 0));
  }


  //---------------------------------------------------------------------------
  static public float dpToPx(float DP) {
    if(MainUti.AppContext != null) {
      // The result is 0 when MainUti.AppContext is null. 10 dp at density 2 gives 20.
      return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP, MainUti.AppContext.getResources().getDisplayMetrics());
    }
    return 0.0f;
  } // dpToPx


  //---------------------------------------------------------------------------
  static public float spToPx(float SP) {
    Context AContext = MainUti.GetContext();
    if(AContext != null) {
      // This uses MainUti.GetContext(), unlike dpToPx. SP also applies the user font scale, so 10
      // sp at density 2 and scale 1.3 gives 26.
      return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, SP, AContext.getResources().getDisplayMetrics());
    }
    return 0.0f;
  } // spToPx


} // GUI
