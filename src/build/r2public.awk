# Turns the committed R.java into an aapt res/values/public.xml that pins every id.
BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>"; print "<resources>" }
/static final class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
/static (final )?int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+ *;/ {
  match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
  match($0, /0x[0-9a-fA-F]+/); id = substr($0, RSTART, RLENGTH)
  if (type == "style") gsub(/_/, ".", name)   # aapt writes style "A.B" as R.style.A_B
  if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", name   # @+id in layouts is too late for public.xml
  printf "    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id
}
END { print "</resources>" }
