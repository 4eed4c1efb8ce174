#!/usr/bin/perl
# Stands in for the object-store upload helper that DiagCollection runs after a collection when
# oss.url is set: tfa_upload_2_oss.pl <file> <password file>. It PUTs the file to
# <oss.url>/<file name> with Basic auth, oss.user (internal/config.properties of this home) and the
# password read from the file, through curl (the credentials go to curl on its standard input).
use strict;
use warnings;
use File::Basename;

my ($file, $passwordFile) = @ARGV;
die "usage: tfa_upload_2_oss.pl <file> <password file>\n" unless defined $passwordFile;
my $config = dirname(__FILE__) . "/../../internal/config.properties";
my %conf;
open(my $c, '<', $config) or die "tfa_upload_2_oss.pl: cannot read $config: $!\n";
while (<$c>) {
  next unless /^\s*(oss\.\w+)\s*[=:]\s*(.*?)\s*$/;
  my ($k, $v) = ($1, $2);
  $v =~ s/\\(.)/$1/g;    # the daemon writes the file as java.util.Properties does: "\:" for ":"
  $conf{$k} = $v;
}
close($c);
open(my $p, '<', $passwordFile) or die "tfa_upload_2_oss.pl: cannot read the password file: $!\n";
my $password = <$p>;
close($p);
chomp($password);
my $url = $conf{'oss.url'};
die "tfa_upload_2_oss.pl: oss.url is not set\n" unless $url;
$url =~ s{/*$}{'/' . basename($file)}e;
(my $user = "$conf{'oss.user'}:$password") =~ s/(["\\])/\\$1/g;
open(my $curl, '|-', '/usr/bin/curl', '-sS', '-f', '-K', '-', '-X', 'PUT', '-T', $file, $url)
  or die "tfa_upload_2_oss.pl: cannot run curl: $!\n";
print $curl "user = \"$user\"\n";
close($curl);
exit($? >> 8);
