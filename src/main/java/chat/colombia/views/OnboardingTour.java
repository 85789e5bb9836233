/*
 * Walks the user through the entry screen as one showcase sequence of four screens. show builds it
 * on the nick field, and each click on its button runs nextStepListener, which retargets the same
 * sequence at the checkbox, the connect button and the footer, then hides it. show must run before
 * any click, since the listener uses sequence.
 */
package chat.colombia.views;

import android.app.Activity;
import android.view.View;

import chat.colombia.R;
import chat.colombia.showcase.ShowcaseSequence;
import chat.colombia.showcase.ViewTarget;

/**
 * @see #show()
 */
public class OnboardingTour
{
	private ShowcaseSequence sequence;
	/**
	 * Counts clicks: 0 to 2 choose the next screen, 3 hides, and higher values match no case and
	 * do nothing.
	 */
	private int        step             = 0;
	private View.OnClickListener nextStepListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (step)
			{
				case 0:
					sequence.setContentTitle("ACEPTA LOS TERMINOS");
					sequence.setContentText("Debes ser mayor de 18 años de edad para ingresar.");
					sequence.setShowcase(new ViewTarget(activity.findViewById(R.id.checkBox)), true);
					// Only the checkbox screen sets touch blocking; the later cases never change
					// it back.
					sequence.setBlocksTouches(true);
					break;
				case 1:
					sequence.setContentTitle("CONECTATE");
					sequence.setContentText("Chatea sin límites y totalmente gratis en " + activity
							.getResources().getString(R.string.app_name) + ".");
					sequence.setShowcase(new ViewTarget(activity.findViewById(R.id.conectar)), true);
					break;
				case 2:
					sequence.setContentTitle("OPCIONAL");
					sequence.setContentText("Registrando una cuenta podrás proteger tu nick y crear tu propio perfil.");
					sequence.setShowcase(new ViewTarget(activity.findViewById(R.id.footer_sign)), true);
					sequence.setButtonText("Comenzar");
					break;
				case 3:
					sequence.hide();
					break;
			}
			// Incremented on every click, the hiding one included, so step keeps growing.
			step++;
		}
	};

	private Activity activity;

	public OnboardingTour(Activity activity)
	{
		this.activity = activity;
	}

	public void show()
	{
		sequence = new ShowcaseSequence.ShowcaseBuilder(activity)
				.setTarget(new ViewTarget(activity.findViewById(R.id.nickintro)))
				.setContentTitle("INGRESA TU NICK")
				.setContentText("Escoge un apodo para conectarte al chat.")
				.applyStyle().applyDefaults()
				.setOnClickListener(nextStepListener)
				.build();
		sequence.setButtonText("Siguiente");
	}
}
